/*
 * Timer task that smoothly scrolls a ListView to the stored position on the activity's UI thread.
 * The caller schedules it, and a null activity makes the run do nothing.
 */
package com.pellalia;

import android.app.Activity;
import android.widget.ListView;

import java.util.TimerTask;

class DelayedScrollTo extends TimerTask
{
    private Activity _activity;
    private ListView _list;
    private int _position;

    DelayedScrollTo( Activity activity, ListView list, int position )
    {
        _activity = activity;
        _list = list;
        _position = position;
    }

    @Override
    public void run()
    {
        if( _activity != null )
            _activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    _list.smoothScrollToPosition( _position );
                }
            } );
    }
}

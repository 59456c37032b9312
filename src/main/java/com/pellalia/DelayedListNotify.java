/*
 * Timer task that calls notifyDataSetChanged on the adapter from the activity's UI thread, because
 * timer callbacks run on the timer's own thread.
 */
package com.pellalia;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.Timer;
import java.util.TimerTask;

// notifies the adapter of a data change after a delay
class DelayedListNotify extends TimerTask
{
    private Activity    _activity;
    private BaseAdapter _adapter;

    DelayedListNotify( Activity activity, BaseAdapter adapter, int delay )
    {
        _activity = activity;
        _adapter = adapter;
        // Constructing the object schedules it on a new Timer after delay milliseconds, so callers
        // must not schedule it again; a TimerTask cannot be scheduled twice.
        Timer timer = new Timer();
        timer.schedule( this, delay );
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
                    _adapter.notifyDataSetChanged();
                }
            } );
    }
}

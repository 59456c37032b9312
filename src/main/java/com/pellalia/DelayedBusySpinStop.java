/*
 * Timer task that stops the shared BusySpin spinner on the given activity's UI thread when run.
 * The caller schedules it, and a null activity makes it do nothing.
 */
package com.pellalia;

import android.app.Activity;

import java.util.TimerTask;

class DelayedBusySpinStop extends TimerTask
{
    private Activity _activity;

    DelayedBusySpinStop( Activity activity )
    {
        _activity = activity;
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
                    BusySpin.stop();
                }
            } );
    }
}

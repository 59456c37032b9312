/*
 * Timer task that shows a short toast with the stored message on the activity's UI thread when the
 * caller's timer fires; a null activity suppresses it.
 */
package com.pellalia;

import android.app.Activity;
import android.widget.Toast;

import java.util.TimerTask;

class DelayedToast extends TimerTask
{
    private Activity _act;
    private String _message;

    DelayedToast(Activity act, String message)
    {
        _act = act;
        _message = message;
    }

    @Override
    public void run()
    {
        if( _act != null )
            _act.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    MonoContext.toastThis(_act, _message, Toast.LENGTH_SHORT);
                }
            });
    }
}

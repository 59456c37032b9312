/*
 * Base for screens that only launch a fetch. onCreate starts the busy spinner, calls the
 * subclass's run, then schedules the activity to finish about one second later.
 */
package com.pellalia;

import android.app.Activity;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public abstract class FetcherWrapperActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    BusySpin.start(this);

	    run();
	    
	    new Timer().schedule(new DelayedFinish(), 1000);
	}
	
	protected abstract void run();
	
    private class DelayedFinish extends TimerTask 
    {
         public void run() 
         {
             // TimerTask runs on the Timer's own thread, so the finish call is posted to the UI
             // thread.
             runOnUiThread(new Runnable() 
             {
                 public void run()
                 {
                	 finish();
                 }
             });
         }
     }

}

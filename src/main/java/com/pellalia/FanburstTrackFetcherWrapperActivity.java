/*
 * Screen that, when run, starts a background fetch of Fanburst trending tracks with no name, id,
 * count or user.
 */
package com.pellalia;

import android.os.AsyncTask;
import android.os.Bundle;

public class FanburstTrackFetcherWrapperActivity extends FetcherWrapperActivity
{

	//////////////////////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	//////////////////////////////////////////////////////////////////////////
	protected void run()
	{
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new FanburstTrackFetcher(this, null, null, null, "Fanburst: Trending Tracks", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}

/*
 * Runs a SoundCloud explore fetch for the "top" chart in the "all-music" genre, titled "Top
 * Tracks", when the base wrapper calls run().
 */
package com.pellalia;

import android.os.AsyncTask;

//******************************************************************************************************************
//******************************************************************************************************************
// Simple wrapper to do top audio stuff via explore requests from SoundCloud
//******************************************************************************************************************
//******************************************************************************************************************
public class SoundCloudTopTrackFetcherWrapperActivity extends FetcherWrapperActivity
	{
	@Override
	protected void run()
		{
		// There is no user id and no source track. The thread pool lets this fetch run alongside
		// other AsyncTasks rather than queue behind them on the serial executor.
		new SoundCloudExploreListFetcher(this, SoundCloudExploreListFetcher.SCSearchType.SCEXPLORE, null, "top", "all-music", "Top Tracks", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

/*
 * Starts the Last.fm top-tracks chart fetcher on the thread-pool executor so it can run alongside
 * other AsyncTasks.
 */
package com.pellalia;

import android.os.AsyncTask;

public class LastFmTopTrackFetcherWrapperActivity extends FetcherWrapperActivity
    {

    @Override
    protected void run()
        {
        new LastFMTopTracksFetcher(this, "Last.fm: Top Tracks", MonoApp.topTracksCharts, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

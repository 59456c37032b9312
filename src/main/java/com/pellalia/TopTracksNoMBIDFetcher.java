/*
 * Resolves an artist's MBID and then starts the Last.fm top-tracks fetch for that artist. The
 * constructor tidies the name and runs MBIDFetcher on the thread pool with this object as
 * listener. MBIDFetched then starts LastFMTopTracksFetcher with the MBID when one was found.
 * Otherwise it passes null, leaving only the tidied artist name to identify the artist.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;

class TopTracksNoMBIDFetcher implements MBIDFetcher.MBIDListener {
    private Activity activity;
    private String _artist;
    private String _mbid;

    TopTracksNoMBIDFetcher(Activity activity, String artistName) {
        this.activity = activity;
        this._artist = MonoApp.artistTidyName(artistName);
        _mbid = null;
        new MBIDFetcher(_artist, this)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void MBIDFetched(String mbid) {
        _mbid = mbid;
        if (_mbid != null)
            new LastFMTopTracksFetcher(activity, "Last.fm Artist's Top Tracks", null, _mbid, _artist)
                 .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new LastFMTopTracksFetcher(activity, "Last.fm Artist's Top Tracks", null, null, _artist)
                 .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

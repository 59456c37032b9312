/*
 * Runs a background fetch of one page of YouTube playlists for a query. The fetch fills the
 * playlist list through ytUtils and replaces the page token with the one returned. On completion,
 * a listener gets the list and the next token. Without a listener, the list is stored in
 * MonoApp.cacheListPlaylists and MonoOtherPlaylistsActivity is started with the query and token as
 * extras.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

class YouTubePlaylistsFetcher extends AsyncTask<Void, Void, Boolean>
{
    private Activity                       _a;
    private String                         _type;
    /**
     * Starts as the token of the page to request, and is replaced in doInBackground by the token
     * for the following page.
     */
    private String                         _nextPageToken;
    private String                         _query;
    ArrayList<MonoPlaylist>  _playlists;
    YouTubePlaylistsFetcherListener        _listener;

    YouTubePlaylistsFetcher(Activity a, String nextPageToken, String query, YouTubePlaylistsFetcherListener l)
    {
        _a                       = a;
        _type                    = "YouTube";
        _nextPageToken           = nextPageToken;
        _query                   = query;
        _playlists               = new ArrayList<MonoPlaylist>();
        _listener                = l;
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        // getYouTubePlaylists adds results to _playlists in place and returns the next page token.
        _nextPageToken =
                MonoApp.getApp().ytUtils.getYouTubePlaylists(_playlists, _nextPageToken, _query);

        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        if (success)
        {
            if(_listener != null)
                _listener.YouTubePlaylistsFetched(_playlists, _nextPageToken);
            else
            {
                Intent intent = new Intent(_a, MonoOtherPlaylistsActivity.class);
                intent.putExtra("type", "youtubeplaylists");
                intent.putExtra("query", _query);
                // The list travels through this static field rather than as an intent extra; only
                // the type, query and token go in the intent.
                MonoApp.cacheListPlaylists = _playlists;
                intent.putExtra("nextpage", _nextPageToken);
                _a.startActivity(intent);
            }
        }
        else
            BusySpin.stop();
    }
}

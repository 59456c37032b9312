/*
 * Loads a fixed set of YouTube playlists off the UI thread and hands them either to a listener or
 * to a new MonoOtherPlaylistsActivity. The page token given to the constructor is passed through
 * unchanged to whichever receiver is chosen.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

class YouTubeCoolPlaylistsFetcher extends AsyncTask<Void, Void, Boolean>
{
    private Activity _a;
    private String _type;
    private String _nextPageToken;
    private String _query;
    ArrayList<MonoPlaylist> _playlists;
    YouTubePlaylistsFetcherListener _listener;

    YouTubeCoolPlaylistsFetcher(Activity a, String nextPageToken, YouTubePlaylistsFetcherListener listener)
    {
        _a = a;
        _type = "YouTube";
        _nextPageToken = nextPageToken;
        _query = "Cool Playlists";

        _playlists = new ArrayList<MonoPlaylist>();

        _listener = listener;
    }

    protected Boolean doInBackground(Void... args)
    {
        // Fills the list in place; the constructor created it, so it is non-null here.
        YouTubeUtils.getYouTubeCoolPlaylists(_playlists);

        return true;
    }

    protected void onPostExecute(final Boolean playsOK)
    {
        if (playsOK)
        {
            if (_listener != null)
            {
                _listener.YouTubePlaylistsFetched(_playlists, _nextPageToken);
            }
            else
            {
                // Without a listener the result goes to a new activity. The list travels through
                // the static MonoApp.cacheListPlaylists field rather than the intent extras, so it
                // must be set before startActivity.
                Intent myIntent = new Intent(_a, MonoOtherPlaylistsActivity.class);
                myIntent.putExtra("type", "youtubeplaylists");
                myIntent.putExtra("query", "Cool");
                MonoApp.cacheListPlaylists = _playlists;
                myIntent.putExtra("nextpage", _nextPageToken);
                _a.startActivity(myIntent);
            }
        }
        else
        {
            BusySpin.stop();
        }
    }
}

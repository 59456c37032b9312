/*
 * The chart name passed in is both the playlist's label and the selector for the request. _getList
 * turns it into a Hype Machine v2 URL and reads up to 50 tracks into the playlist off the UI
 * thread. onPostExecute then opens the playlist screen, or shows a toast and stops the BusySpin.
 * The playlist is created in the constructor and filled only in the background, so the UI thread
 * reads it only after doInBackground has ended.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a Hype Machine chart ("Hype Machine: Popular Now / Last Week / Remix") or a track search
 * ("Hype Machine Search:<term>") into a playlist, then opens it.
 */
class HypeMachineFetcher extends AsyncTask<Void, Void, Boolean>
{
    private static final String SEARCH = "Hype Machine Search:";

    private Activity _activity;
    private String _chart;
    private MonoPlaylist _playlist;

    HypeMachineFetcher(Activity activity, String chart)
    {
        _activity = activity;
        _chart = chart;
        _playlist = new MonoPlaylist(null, chart, "", "Hype Machine", "", "0", "", chart, null);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return _getList();
    }

    @Override
    protected void onPostExecute(Boolean status)
    {
        if (status && _playlist.length() != 0)
            MonoApp.startMonoPlaylistActivity(_playlist);
        else
        {
            MonoContext.toastThis(_activity, "No Tracks Found\non Hype Machine", 0);
            BusySpin.stop();
        }
    }

    private Boolean _getList()
    {
        String url = "https://api.hypem.com/v2/";
        try
        {
            // The search prefix is checked before the suffixes; any other name, such as "Hype
            // Machine: Popular Now", falls through to mode=now.
            if (_chart.startsWith(SEARCH))
                url += "tracks?q=" + URLEncoder.encode(_chart.substring(SEARCH.length()).trim(), "UTF-8");
            else if (_chart.endsWith("Last Week"))
                url += "popular?mode=lastweek";
            else if (_chart.endsWith("Remix"))
                url += "popular?mode=remix";
            else
                url += "popular?mode=now";
            url += "&count=50";

            String json = MonoContext.getJSON(url);
            if (json == null || json.isEmpty())
                return false;

            // an array of tracks: artist, title, time (seconds), thumb_url / _medium / _large
            JSONArray tracks = new JSONArray(json);
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject t = tracks.getJSONObject(i);
                String artist = MonoApp.getJSONString(t, "artist");
                String title = MonoApp.getJSONString(t, "title");
                // Tracks without an artist or a title are skipped, so positions stay dense.
                if (artist == null || title == null)
                    continue;
                Integer secs = MonoApp.getJSONInt(t, "time");
                String small = MonoApp.getJSONString(t, "thumb_url");
                String medium = MonoApp.getJSONString(t, "thumb_url_medium");
                String large = MonoApp.getJSONString(t, "thumb_url_large");
                // Time in seconds becomes milliseconds (240 gives 240000; missing gives 0). The
                // position is the current playlist length, so it is 0-based, and the large
                // thumbnail fills two image slots.
                _playlist.getTracks().add(new Track(artist, null, title, null, null, secs == null ? 0 : 1000 * secs,
                        _playlist.length(), null, large, large, medium, small, null, null, 0));
            }
        }
        catch (UnsupportedEncodingException | JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}

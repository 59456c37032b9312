/*
 * Fetches tracks similar to one artist and track from the Last.fm track.getsimilar web service on
 * a background thread and collects them into a playlist. The constructor tidies the names and
 * creates the empty playlist. doInBackground builds the request and appends one Track per JSON
 * entry to that playlist. onPostExecute then runs on the UI thread and either hands the playlist
 * to MonoApp.startMonoPlaylistActivity or shows a toast and stops the busy spinner. The playlist
 * is the only state passed from the background step to the UI step.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LastFmSimilarTracksFetcher extends AsyncTask<Void, Void, Boolean>
    {
    private Activity _activity;
    private String _artist;
    private MonoPlaylist _playlist;
    private String _track;

    public static final String ARTISTTOPTRACKS = "Last.fm Similar Tracks";

    LastFmSimilarTracksFetcher(Activity activity, String artist, String track)
        {
        _activity = activity;
        _artist = MonoApp.artistTidyName(artist);
        _track = _tidyTrack(track);
        // The description uses the untidied artist and track as given, with the track wrapped in
        // HTML italic tags for display.
        String descr = "Last.fm Similar: " + artist + " - <i>" + track + "</i>";

        _playlist = new MonoPlaylist(null, descr, "", "Last.fm", "", "0", "", descr, _artist);
        }

    @Override
    protected Boolean doInBackground(Void... params)
        {
        return _getList();
        }

    @Override
    protected void onPostExecute(Boolean res)
        {
        // Both checks are needed because _getList returns true even when the JSON could not be
        // parsed, so an empty playlist is what signals that nothing usable came back.
        if (res && (_playlist.length() != 0))
            MonoApp.startMonoPlaylistActivity(_playlist);
        else
            {
            MonoContext.toastThis(_activity, "No Similar Tracks Found\non Last.fm", Toast.LENGTH_SHORT);
            BusySpin.stop();
            }
        }

    //e.g. 'track (remastered 2011)' --> 'track'
    private String _tidyTrack(String track)
        {
        String ret = null;

        if (track != null && !track.isEmpty())
            {
            String[] p = track.split(" \\(");
            ret = p[0];
            }

        return ret;
        }

    private Boolean _getList()
        {
        Boolean ret = false;
        // Without the loaded keys there is no API key, so no request is made and the result is
        // false.
        if (MonoApp.monoKeys == null)
            return ret;

        String uri1 = "https://ws.audioscrobbler.com/2.0/?method=track.getsimilar";

        try
            {
            uri1 += "&artist=" + URLEncoder.encode(_artist, "UTF-8");
            // A null track is sent as an empty parameter rather than the text "null".
            uri1 += "&track=" + URLEncoder.encode(_track == null ? "" : _track, "UTF-8");
            }
        catch (UnsupportedEncodingException e)
            {
            String m = e.getMessage();
            }

        uri1 += "&api_key=" + MonoApp.monoKeys.audioscrobbler;
        uri1 += "&format=json";

        String resp = MonoContext.getJSON(uri1);

        try
            {
            JSONObject j = new JSONObject(resp);
            j = MonoApp.getJSONObject(j, "similartracks");

            if (j == null)
                return ret;

            JSONArray tracks = MonoApp.getJSONArray(j, "track");

            if (tracks == null)
                return ret;

            int idx = 0;

            // Every entry is read as long as parsing succeeds; a JSONException stops the loop, but
            // tracks already added stay in the playlist.
            for (int n = 0; n < tracks.length(); n++)
                {
                JSONObject track = tracks.getJSONObject(n);
                JSONObject artist = MonoApp.getJSONObject(track, "artist");

                JSONArray images = MonoApp.getJSONArray(track, "image");

                String duration = MonoApp.getJSONString(track,"duration");
                int durationInt = 0;

                if (duration != null && !duration.isEmpty())
                    durationInt = Integer.parseInt(duration) * 1000;

                String playcount = MonoApp.getJSONString(track, "playcount");
                String listeners = MonoApp.getJSONString(track, "listeners");
                String artistMBID = _playlist.getArtistMBID();

                // When the playlist already holds an artist MBID, that value is used for every
                // track; only otherwise is each track's own artist mbid read.
                if (artistMBID == null)
                    artistMBID = MonoApp.getJSONString(artist, "mbid");

                String artistName = MonoApp.getJSONString(artist, "name");
                String trackName =  MonoApp.getJSONString(track, "name");
                String trackMBID = MonoApp.getJSONString(track, "mbid");
                // idx is the 0-based position in response order, counted only for tracks actually
                // added.
                Track t = new Track(artistName, artistMBID, trackName, null, null, durationInt, idx, trackMBID, null, null, null, null, null, null, 0);
                t.setPlayCount(playcount);
                t.setListeners(listeners);
                _playlist.getTracks().add(t);
                idx++;
                }
            }
        catch (JSONException e)
            {
            e.printStackTrace();
            }

        // Returns true on every path past the key check, including after a parse error.
        return true;
        }
    }

/*
 * Fetches the Last.fm chart of top artists in the background and opens the artist screen with
 * them. The constructor starts the busy spinner. doInBackground clears the list and, for the
 * LASTFM source only, downloads and parses the chart into Artist objects. onPostExecute hands the
 * list over through the static MonoApp.cacheTopArtists rather than the intent. When nothing was
 * found it shows a toast instead, and the spinner is stopped only on that branch.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TopArtistsFetcher extends AsyncTask<Void, Void, Boolean> {
    private ArrayList<Artist> _artistList = new ArrayList<>();

    private Activity _activity;
    private MonoApp.SOURCE _source;

    TopArtistsFetcher(Activity act, MonoApp.SOURCE src) {
        BusySpin.start(act);
        _activity = act;
        _source = src;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return _getList();
    }

    @Override
    protected void onPostExecute(Boolean bResult) {
        // Both a false result and an empty list, for example from a failed parse, lead to the "not
        // found" toast.
        if (bResult && !_artistList.isEmpty()) {
            Intent intent = new Intent(_activity, MonoArtistActivity.class);
            intent.putExtra("title", _source == MonoApp.SOURCE.LASTFM ? "Last.fm: Top Artists" : "No title");
            // The cache is set before startActivity so the new activity can read it.
            MonoApp.cacheTopArtists = _artistList;
            _activity.startActivity(intent);
        } else {
            MonoContext.toastThis(_activity, "Top Artists not found", Toast.LENGTH_SHORT);
            BusySpin.stop();
        }
    }

    private void _parseLastFMTopArtists(String rawJSON) {
        try {
            JSONObject jsonroot = new JSONObject(rawJSON);
            JSONObject artistsObject = MonoApp.getJSONObject(jsonroot, "artists");
            if (artistsObject == null)
                return;
            JSONArray artists = MonoApp.getJSONArray(artistsObject, "artist");
            if (artists != null)
                for (int i = 0; i < artists.length(); i++) {
                    JSONObject nthArtist = (JSONObject) artists.get(i);
                    if (nthArtist == null)
                        continue;
                    String name = MonoApp.getJSONString(nthArtist, "name");
                    // Only the artist name is taken from the chart: playcount and listeners are
                    // empty, and the id, link and image are null.
                    String playcount = "";
                    String listeners = "";
                    String mbid = null;
                    String url = null;
                    String image = null; // Don't get images for Top Artists
                    _addArtistToList(name, playcount, listeners, mbid, url, image);
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Boolean _getList() {
        _artistList.clear();

        if (MonoApp.monoKeys == null)
            return false;

        if (_source == MonoApp.SOURCE.LASTFM) {
            String info, url = "https://ws.audioscrobbler.com/2.0/?method=chart.gettopartists&format=json&api_key=" + MonoApp.monoKeys.audioscrobbler;
            info = MonoContext.getJSON(url);
            _parseLastFMTopArtists(info);
            // Returns true even when the download or parse produced nothing; onPostExecute then
            // relies on the list being empty.
            return true;
        }
        return false;
    }

    private void _addArtistToList(String name, String playcount, String listeners, String mbid, String url, String image) {
        Artist artist = new Artist(name, playcount, listeners, mbid, url, image);
        _artistList.add(artist);
    }
}

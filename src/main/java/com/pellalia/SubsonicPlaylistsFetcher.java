/*
 * Fetches the user's playlists from the Subsonic server on a background thread and turns each JSON
 * entry into a MonoPlaylist. When done, it either hands the list to a listener or, without one,
 * stores it in MonoApp.cacheListPlaylists and opens MonoOtherPlaylistsActivity with type
 * "subsonicplaylists". A failed setup check stops the busy spinner instead.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubsonicPlaylistsFetcher extends AsyncTask<Void, Void, Boolean> {
    private Activity _a;
    /**
     * May be null; whether it is set decides between callback delivery and launching the playlists
     * activity.
     */
    SubsonicPlaylistsFetcherListener _l;
    ArrayList<MonoPlaylist> _playlists;
    int _page;

    SubsonicPlaylistsFetcher(Activity a, int page, SubsonicPlaylistsFetcherListener l) {
        _a = a;
        _l = l;
        _playlists = new ArrayList<>();
        _page = page;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(MonoApp.monoKeys != null && MonoSubsonic.isSubsonicServerOk() && MonoSubsonic.areSubsonicServerCredentialsOk()) {
            // _getPlaylists returns true even when the reply cannot be parsed, so only a failed
            // setup check reaches the false branch below.
            return(_getPlaylists(_page));
        }

        SubsonicUtils.showNotSetupMessage();
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if(success) {
            if(_l != null) {
                _l.subsonicPlaylistsFetched(_playlists);
            }
            else {
                Intent intent = new Intent(_a, MonoOtherPlaylistsActivity.class);
                intent.putExtra("type", "subsonicplaylists");

                // The list travels through this static field rather than the Intent, and it is set
                // before startActivity so it is in place when the activity starts.
                MonoApp.cacheListPlaylists = _playlists;

                _a.startActivity(intent);
            }
        }
        else {
            // Only the failure path stops the spinner here.
            BusySpin.stop();
        }
    }

    private String _prepSearchUrl(int page) {
        // The getPlaylists request carries no paging parameter, so page does not change the URL.
        String marshal = MonoSubsonic.buildSubsonicUrl("getPlaylists", false);

        return marshal;
    }

    private boolean _getPlaylists(int page) {
        String search = _prepSearchUrl(_page);
        final String cert = MonoSubsonic.getSubCertificateName();
        final String response = SslUtils.getJSON_SSL(search, cert);

        try {
            final JSONObject jobj = new JSONObject(response);
            final JSONObject subRoot = MonoApp.getJSONObject(jobj, "subsonic-response");

            if (subRoot != null) {
                final JSONObject subPlaylists = MonoApp.getJSONObject(subRoot, "playlists");

                if (subPlaylists != null) {
                    final JSONArray jtracks = MonoApp.getJSONArray(subPlaylists, "playlist");

                    if (jtracks != null) {
                        for (int i = 0; i < jtracks.length(); ++i) {
                            // Each array element describes one playlist.
                            final JSONObject jtrack = (JSONObject)jtracks.get(i);

                            if(jtrack == null)
                                continue;

                            String owner = MonoApp.getJSONString(jtrack, "owner");
                            String id = MonoApp.getJSONString(jtrack, "id");
                            String name = MonoApp.getJSONString(jtrack, "name");
                            String coverArt = MonoApp.getJSONString(jtrack, "coverArt");

                            String sizedImageUrl = null;
                            // A playlist without coverArt keeps a null image URL; otherwise the
                            // URL requests art sized "100".
                            if(coverArt != null)
                                sizedImageUrl = SubsonicUtils.prepCoverArtUrl(coverArt, "100");

                            MonoPlaylist mp = new MonoPlaylist("subsonic", owner, id, name, sizedImageUrl);
                            // songCount is stored as the indicated count, because the playlist's
                            // tracks are not fetched here.
                            int jTrackCount = MonoApp.getJSONInt(jtrack, "songCount");
                            mp.setIndicatedCount(jTrackCount);
                            _playlists.add(mp);
                        }
                    }
                }
            }
        }
        catch(JSONException dw) {
            // A parse failure keeps whatever playlists were added before it and still reports
            // success.
            dw.printStackTrace();
        }

        return(true);
    }
}

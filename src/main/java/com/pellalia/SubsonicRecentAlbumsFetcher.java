/*
 * Loads up to 24 recent or frequently played albums from the Subsonic server in the background and
 * presents each album as a MonoPlaylist. On success it caches the list in
 * MonoApp.cacheListPlaylists and opens MonoOtherPlaylistsActivity, passing its type through
 * unchanged. When the setup check fails, it stops the busy spinner instead.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubsonicRecentAlbumsFetcher extends AsyncTask<Void, Void, Boolean> {
    private Activity _a;
    ArrayList<MonoPlaylist> _playlists;
    int _page;
    /**
     * Chooses the album list: "recentalbums" selects recent, and any other value, including null,
     * selects frequent; it is also forwarded as the activity's type extra.
     */
    String _type;

    SubsonicRecentAlbumsFetcher(Activity a, String type, int page) {
        _a = a;
        _playlists = new ArrayList<>();
        _type = type;
        _page = page;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(MonoApp.monoKeys != null && MonoSubsonic.isSubsonicServerOk() && MonoSubsonic.areSubsonicServerCredentialsOk()) {
            // Parsing never makes _getPlaylists return false, so false comes only from the setup
            // check.
            return(_getPlaylists(_page));
        }

        SubsonicUtils.showNotSetupMessage();
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if(success) {
            Intent intent = new Intent(_a, MonoOtherPlaylistsActivity.class);
            intent.putExtra("type", _type);

            // Set before startActivity so the list is already cached when the new activity is
            // created.
            MonoApp.cacheListPlaylists = _playlists;

            _a.startActivity(intent);
        }
        else {
            BusySpin.stop();
        }
    }

    private String _prepSearchUrl(int page) {
        String marshal = MonoSubsonic.buildSubsonicUrl("getAlbumList2", false);

        // Both branches request a fixed 24 albums; page is not part of the URL.
        if(_type != null && _type.equals("recentalbums"))
            marshal += "&type=recent&size=24";
        else
            marshal += "&type=frequent&size=24";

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
                // getAlbumList2 replies nest the albums under albumList2.album rather than under
                // playlists.
                final JSONObject subList2 = MonoApp.getJSONObject(subRoot, "albumList2");

                if (subList2 != null) {
                    final JSONArray jtracks = MonoApp.getJSONArray(subList2, "album");

                    if (jtracks != null) {
                        for (int i = 0; i < jtracks.length(); ++i) {
                            final JSONObject jtrack = (JSONObject)jtracks.get(i);

                            if(jtrack == null)
                                continue;

                            String id = MonoApp.getJSONString(jtrack, "id");
                            String name = MonoApp.getJSONString(jtrack, "name");
                            String coverArt = MonoApp.getJSONString(jtrack, "coverArt");

                            String sizedImageUrl = null;
                            // Cover art is requested at size "100"; albums without coverArt get a
                            // null image URL.
                            if(coverArt != null)
                                sizedImageUrl = SubsonicUtils.prepCoverArtUrl(coverArt, "100");

                            // owners aren't being passed..
                            MonoPlaylist mp = new MonoPlaylist("subsonic", null, id, name, sizedImageUrl);
                            // songCount gives the album's track count without loading its tracks.
                            int jTrackCount = MonoApp.getJSONInt(jtrack, "songCount");
                            mp.setIndicatedCount(jTrackCount);
                            _playlists.add(mp);
                        }
                    }
                }
            }
        }
        catch(JSONException dw) {
            // On a parse error the albums read so far are kept and the task still reports success.
            dw.printStackTrace();
        }

        return(true);
    }
}

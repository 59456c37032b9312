/*
 * Fetches a Subsonic artist's albums off the main thread and hands them to a listener or to a
 * playlist activity. With an id, doInBackground queries getArtist once. With only a name, it looks
 * up matching artists through SubsonicArtistFetcher and queries each, appending their albums to
 * the same _playlists list in the order the artists came back. _type records which path ran and is
 * sent with the intent.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubsonicAlbumsFetcher extends AsyncTask<Void, Void, Boolean>
{
    SubsonicAlbumsFetcherListener _listener;
    ArrayList<MonoPlaylist> _playlists;
    private Activity _activity;
    String _artist;
    String _id;
    int _page;
    String _type;

    SubsonicAlbumsFetcher(Activity activity, String artist, String id, int page, SubsonicAlbumsFetcherListener listener)
    {
        _activity = activity;
        _artist = artist;
        _id = id;
        _listener = listener;
        _playlists = new ArrayList<MonoPlaylist>();
        _page = page;
    }

    protected Boolean doInBackground(Void... params)
    {
        if (MonoApp.monoKeys == null || !MonoSubsonic.isSubsonicServerOk() || !MonoSubsonic.areSubsonicServerCredentialsOk()) {
            SubsonicUtils.showNotSetupMessage();
            return false;
        }

        // After the setup check this always returns true, so an empty list still reaches the
        // listener or opens the activity.
        if (_id != null) {
            _type = "albums";
            _getPlaylists(_id, _playlists, _page);
        } else {
            _type = "mixedalbums";

            List<SubsonicArtistItem> artists = SubsonicArtistFetcher.getSubsonicArtists(_artist);

            // A null artist list from the lookup leaves _playlists empty.
            if (artists != null) {
                for (SubsonicArtistItem artist : artists) {
                    _getPlaylists(artist.id, _playlists, _page);
                }
            }
        }

        return true;
    }

    protected void onPostExecute(Boolean result)
    {
        if (result) {
            if (null != _listener) {
                _listener.subsonicAlbumsFetched(_playlists);
            } else {
                Intent intent;

                intent = new Intent(_activity, MonoOtherPlaylistsActivity.class);
                intent.putExtra("type", _type);
                // The artist name is sent under both the "artist" and "query" extras.
                intent.putExtra("artist", _artist);
                intent.putExtra("query", _artist);
                MonoApp.cacheListPlaylists = _playlists;
                _activity.startActivity(intent);
            }
        } else {
            BusySpin.stop();
        }
    }

    /**
     * Builds the getArtist URL with the id appended without encoding, so the id must already be
     * URL-safe.
     */
    private static String _prepSearchUrl(String artist, int pageValue)
    {
        boolean flat = false;
        String url;

        url = MonoSubsonic.buildSubsonicUrl("getArtist", flat);
        url = url + "&id=" + artist;

        return url;
    }

    /**
     * Appends a playlist for each album under "subsonic-response", "artist", "album"; unlike the
     * lookup fetcher it does not check the response status. A parse error keeps albums added
     * before it, and the method returns true in every case.
     */
    private static boolean _getPlaylists(String artist, List<MonoPlaylist> playlists, int pageValue)
    {
        String response;

        response = SslUtils.getJSON_SSL(_prepSearchUrl(artist, pageValue), MonoSubsonic.getSubCertificateName());
        try {
            JSONObject result = new JSONObject(response);
            result = MonoApp.getJSONObject(result, "subsonic-response");
            if (result != null) {
                JSONObject jsonObj = MonoApp.getJSONObject(result, "artist");
                if (jsonObj != null) {
                    JSONArray albums = MonoApp.getJSONArray(jsonObj, "album");
                    if (albums != null) {
                        for (int i = 0; i < albums.length(); i++) {
                            JSONObject obj = (JSONObject) albums.get(i);
                            if (obj != null) {
                                MonoPlaylist playlist;
                                String id;
                                String name;
                                String coverArt;
                                String artist2;
                                String artBig;

                                id = MonoApp.getJSONString(obj, "id");
                                artist2 = MonoApp.getJSONString(obj, "artist");
                                name = MonoApp.getJSONString(obj, "name");
                                coverArt = MonoApp.getJSONString(obj, "coverArt");
                                if (coverArt != null) {
                                    artBig = SubsonicUtils.prepCoverArtUrl(coverArt, "100");
                                } else {
                                    artBig = null;
                                }
                                playlist = new MonoPlaylist("subsonic", null, id, name, artBig);
                                playlist.setArtist(artist2);
                                // songCount is passed straight through, including when the key is
                                // absent.
                                playlist.setIndicatedCount(MonoApp.getJSONInt(obj, "songCount"));

                                playlists.add(playlist);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }
}

/*
 * Runs a Subsonic album search off the main thread and delivers the albums to a listener or to a
 * new playlist activity. doInBackground checks that keys, server and credentials are set.
 * _getPlaylists then fetches the search3 response through _getResponse and SslUtils.getJSON_SSL
 * and appends one MonoPlaylist per album to _playlists, which onPostExecute reads on the main
 * thread. The static getAlbums reuses _getResponse to fill QueryItem entries without a task.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubsonicAlbumLookupFetcher extends AsyncTask<Void, Void, Boolean>
{
    SubsonicAlbumsFetcherListener _listener;
    /**
     * Filled in the background by _getPlaylists and read in onPostExecute, which the AsyncTask
     * runs only after doInBackground returns.
     */
    ArrayList<MonoPlaylist> _playlists;
    private Activity _activity;
    private String _query;
    int _page;

    SubsonicAlbumLookupFetcher(Activity activity, String query, int page, SubsonicAlbumsFetcherListener listener)
    {
        _activity = activity;
        _query = query;
        _listener = listener;
        _playlists = new ArrayList<MonoPlaylist>();
        _page = page;
    }

    protected Boolean doInBackground(Void... params)
    {
        // Returns false before any network call when setup is incomplete, so onPostExecute only
        // stops the spinner.
        if (MonoApp.monoKeys == null || !MonoSubsonic.isSubsonicServerOk() || !MonoSubsonic.areSubsonicServerCredentialsOk()) {
            SubsonicUtils.showNotSetupMessage();
            return false;
        }

        return _getPlaylists(_page, _query);
    }

    protected void onPostExecute(Boolean result)
    {
        // With no listener, the list reaches the activity through the static
        // MonoApp.cacheListPlaylists rather than the intent, and it is assigned before
        // startActivity.
        if (result) {
            if (null != _listener) {
                _listener.subsonicAlbumsFetched(_playlists);
            } else {
                Intent intent;

                intent = new Intent(_activity, MonoOtherPlaylistsActivity.class);
                intent.putExtra("type", "mixedalbums");
                intent.putExtra("query", _query);
                MonoApp.cacheListPlaylists = _playlists;
                _activity.startActivity(intent);
            }
        } else {
            BusySpin.stop();
        }
    }

    /**
     * Appends the percent-encoded query to the search3.view base URL; a query "a b" becomes
     * "&query=a%20b".
     */
    private static String _prepSearchUrl(int pageValue, String query)
    {
        String url;

        url = MonoSubsonic.buildSubsonicUrl("search3.view", false);
        url = url + "&query=" + Uri.encode(query);

        return url;
    }

    /**
     * Returns the "subsonic-response" object, or null when the body is not JSON, the object is
     * absent, or its status is missing or "failed". An empty body from a failed fetch reaches the
     * null case through the JSONException.
     */
    private static JSONObject _getResponse(int pageValue, String query)
    {
        String response;
        JSONObject out = null;

        response = SslUtils.getJSON_SSL(_prepSearchUrl(pageValue, query), MonoSubsonic.getSubCertificateName());
        try {
            JSONObject result = new JSONObject(response);

            out = MonoApp.getJSONObject(result, "subsonic-response");
            if (out != null) {
                String status = MonoApp.getJSONString(out, "status");
                if (status == null || status.equals("failed")) {
                    out = null;
                }
            }
        } catch (JSONException e) {
        }

        return out;
    }

    /**
     * Fills the caller's list with artist, album id and album name for each search hit, always
     * asking for page 0. A missing response adds nothing, and a parse error mid-array keeps the
     * items added before it.
     */
    public static void getAlbums(LinkedList<QueryItem> albumList, String query)
    {
        try{
            JSONObject response;
            String album;

            response = _getResponse(0, query);

            if (response != null) {
                JSONObject jsonObj = MonoApp.getJSONObject(response, "searchResult3");
                if (jsonObj != null) {
                    JSONArray albums = MonoApp.getJSONArray(jsonObj, "album");
                    if (albums != null) {
                        for (int i = 0; i < albums.length(); i++) {
                            JSONObject obj = (JSONObject) albums.get(i);
                            if (obj != null) {
                                QueryItem item = new QueryItem();

                                album = MonoApp.getJSONString(obj, "artist");
                                item.artist = album;

                                album = MonoApp.getJSONString(obj, "id");
                                item.idAlbum = album;

                                album = MonoApp.getJSONString(obj, "name");
                                item.album = album;

                                albumList.add(item);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns true once the album array is found, even when empty, and false when the response,
     * "searchResult3" or "album" is missing. A parse error part way leaves earlier playlists in
     * _playlists but returns false, so the listener is not called.
     */
    private boolean _getPlaylists(int pageValue, String query)
    {
        boolean out = false;
        JSONObject response;

        try {
            response = _getResponse(pageValue, query);

            if (response != null) {
                JSONObject jsonObj = MonoApp.getJSONObject(response, "searchResult3");
                if (jsonObj != null) {
                    JSONArray albums = MonoApp.getJSONArray(jsonObj, "album");
                    if (albums != null) {
                        for (int i = 0; i < albums.length(); i++) {
                            JSONObject obj = (JSONObject) albums.get(i);
                            if (obj != null) {
                                MonoPlaylist playlist;
                                String artist;
                                String id;
                                String name;
                                String coverArt;
                                String artBig;

                                artist = MonoApp.getJSONString(obj, "artist");

                                id = MonoApp.getJSONString(obj, "id");

                                name = MonoApp.getJSONString(obj, "name");

                                coverArt = MonoApp.getJSONString(obj, "coverArt");
                                // Albums without cover art keep a null image URL; otherwise the
                                // art id becomes a cover URL at size "100".
                                if (coverArt != null) {
                                    artBig = SubsonicUtils.prepCoverArtUrl(coverArt, "100");
                                } else {
                                    artBig = null;
                                }
                                playlist = new MonoPlaylist("subsonic", null, id, name, artBig);
                                playlist.setArtist(artist);

                                // songCount is optional; the count stays unset when the key is
                                // absent.
                                Integer songCountObj = MonoApp.getJSONInt(obj, "songCount");
                                if (songCountObj != null) {
                                    playlist.setIndicatedCount(songCountObj);
                                }

                                _playlists.add(playlist);
                            }
                        }

                        out = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return out;
    }
}

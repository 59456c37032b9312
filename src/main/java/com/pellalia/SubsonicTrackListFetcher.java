/*
 * Builds a MonoPlaylist from one Subsonic request and opens it: a text search, 50 random songs, a
 * server playlist or an album. The constructor fixes the playlist title from the type.
 * doInBackground checks the server setup, requests the URL built for the type, and turns each item
 * of the response array into a Track pinned to Subsonic. _arrayName and _entryName pick which keys
 * of the response to read for the same type. onPostExecute opens the playlist activity only if at
 * least one track was added, and always stops the busy spinner.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubsonicTrackListFetcher extends AsyncTask<Void, Void, Boolean> {
    /**
     * Only QUERY, RANDOM50, PLAYLIST and ALBUM get a URL in _prepSearchUrl. The other values leave
     * it null and fall to the default response names.
     */
    public enum Type {
        QUERY,
        RANDOM50,
        PLAYLIST,
        ALBUM,
        DEVICEPLAYLIST,
        YOUTUBEPLAYLIST,
        FANBURSTPLAYLIST
    }

    Type type;

    private Activity activity;
    private MonoPlaylist _playlist;
    private String _query;
    private String _name;
    private boolean _random50;

    SubsonicTrackListFetcher(Activity act, Type type, String name, String query) {
        activity = act;
        this.type = type;
        _query = query;
        _name = name;
        _random50 = type == Type.RANDOM50;
        String sSubd = "Subsonic: ";
        // A QUERY of "beatles" gives the title "Subsonic: beatles". PLAYLIST and ALBUM use the
        // name alone, and any other type keeps just "Subsonic: ".
        switch (type) {
            case QUERY:
                sSubd += _query;
                break;
            case RANDOM50:
                sSubd += "Random 50";
                break;
            case PLAYLIST:
            case ALBUM:
                sSubd = _name;
                break;
        }
        _playlist = new MonoPlaylist(null, sSubd, "", "Subsonic", "", "0", "", sSubd, null);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (MonoApp.monoKeys == null || !MonoSubsonic.isSubsonicServerOk() || !MonoSubsonic.areSubsonicServerCredentialsOk()) {
            // Returning here leaves the playlist empty, so onPostExecute opens nothing and only
            // stops the spinner.
            SubsonicUtils.showNotSetupMessage();
            return false;
        }
        return _getSubsonicTracks();
    }

    @Override
    protected void onPostExecute(Boolean bResult) {
        // Success is judged by the playlist holding tracks, not by bResult.
        if (_playlist.length() > 0)
            MonoApp.startMonoPlaylistActivity(_playlist);
        BusySpin.stop();
    }

    private String _prepSearchUrl() {
        String url = null;
        switch (type) {
            case QUERY:
                url = MonoSubsonic.buildSubsonicUrl("search3.view", false);
                try {
                    // The value is UTF-8 encoded so spaces and '&' cannot break the query string.
                    // If encoding throws, the parameter is simply left off.
                    url += "&query=" + URLEncoder.encode(_query, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                break;
            case RANDOM50:
                url = MonoSubsonic.buildSubsonicUrl("getRandomSongs", false) + "&size=50";
                break;
            case PLAYLIST:
                url = MonoSubsonic.buildSubsonicUrl("getPlaylist", false);
                try {
                    // For PLAYLIST and ALBUM, _query carries the server id rather than search
                    // text.
                    url += "&id=" + URLEncoder.encode(_query, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                break;
            case ALBUM:
                url = MonoSubsonic.buildSubsonicUrl("getAlbum", false);
                try {
                    url += "&id=" + URLEncoder.encode(_query, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                break;
        }
        return url;
    }

    /**
     * Names the object inside "subsonic-response" that each request type returns, so the same
     * parser serves all of them.
     */
    private String _arrayName() {
        switch (type) {
            case QUERY:
                return "searchResult3";
            case RANDOM50:
                return "randomSongs";
            case PLAYLIST:
                return "playlist";
            case ALBUM:
                return "album";
            default:
                return "searchResult3";
        }
    }

    /**
     * Only playlists list their items under "entry"; searches, random songs and albums use "song".
     */
    private String _entryName() {
        switch (type) {
            case QUERY:
            case RANDOM50:
                return "song";
            case PLAYLIST:
                return "entry";
            default:
                return "song";
        }
    }

    /**
     * Always returns true. A missing response object or a JSON error just leaves the playlist
     * empty, which onPostExecute treats as nothing found.
     */
    private boolean _getSubsonicTracks() {
        String result = SslUtils.getJSON_SSL(_prepSearchUrl(), MonoSubsonic.getSubCertificateName());
        try {
            JSONObject jsonroot = new JSONObject(result);
            JSONObject subResponse = MonoApp.getJSONObject(jsonroot, "subsonic-response");
            if (subResponse == null)
                return true;
            JSONObject searchResult3 = MonoApp.getJSONObject(subResponse, _arrayName());
            if (searchResult3 == null)
                return true;
            JSONArray songs = MonoApp.getJSONArray(searchResult3, _entryName());
            if (songs != null) {
                for (int z = 0; z < songs.length(); z++) {
                    JSONObject song = (JSONObject) songs.get(z);
                    if (song != null) {
                        String artist = MonoApp.getJSONString(song, "artist");
                        String title = MonoApp.getJSONString(song, "title");
                        String id = MonoApp.getJSONString(song, "id");
                        Integer seconds = MonoApp.getJSONInt(song, "duration");
                        // Seconds become milliseconds, so 200 becomes 200000; a missing duration
                        // becomes 0.
                        Integer duration = seconds != null ? seconds * 1000 : 0;
                        Integer filesize = MonoApp.getJSONInt(song, "size");
                        String contenttype = MonoApp.getJSONString(song, "contentType");
                        String coverArt = MonoApp.getJSONString(song, "coverArt");
                        String suffix = MonoApp.getJSONString(song, "suffix");
                        String album = MonoApp.getJSONString(song, "album");
                        Integer trackNumber = MonoApp.getJSONInt(song, "track");
                        // Subsonic track numbers start at 1 and are shifted to start at 0, so
                        // track 3 becomes 2. Without a number, the item's position in the array is
                        // used.
                        if (trackNumber == null)
                            trackNumber = z;
                        else
                            --trackNumber;
                        Track newTrack = new Track(artist, null, title, null, null, duration, trackNumber
                                , null, null, null, null, null
                                , null, null, 0);
                        setCoverArt(newTrack, coverArt);
                        newTrack.setAlbum(album);
                        _playlist.getTracks().add(newTrack);
                        newTrack.setIdSubsonic(id);
                        newTrack.setSubsonicLength(duration);
                        newTrack.setFileSize(filesize);
                        newTrack.setContentType(contenttype);
                        newTrack.setFileType(suffix);
                        newTrack.setSource("Subsonic");
                        newTrack.setPinState(Track.PINSTATE.SUBSONIC);
                    }
                }
                // Only album results go through doTrackOrder; the other types keep the server's
                // order.
                if (type == Type.ALBUM) {
                    _playlist.doTrackOrder();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * All four image sizes point at one URL on the local port, built from the art id with no size
     * parameter. The same image therefore serves every size.
     */
    public static void setCoverArt(Track track, String carid) {
        track.setSubsonicArtID(carid);

        String _url = SubsonicUtils.prepCoverArtUrl(carid, null); // No cover art size

        track.setSmallImageURL(_url);
        track.setMediumImageURL(_url);
        track.setLargeImageURL(_url);
        track.setXlImageURL(_url);
  }
}

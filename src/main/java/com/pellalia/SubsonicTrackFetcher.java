/*
 * Looks up one track on the configured Subsonic server by searching on its artist and title. It
 * then copies the details of the first result whose title matches onto the given Track. As a task,
 * the background step skips the search when the track already reports being in Subsonic and
 * records whether a match was found. onPostExecute then calls exactly one listener method on the
 * UI thread. getSubsonicTrackInfo runs the same lookup, including its network request, on the
 * caller's own thread.
 */
package com.pellalia;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubsonicTrackFetcher extends AsyncTask<Void, Void, Boolean> {
    interface SubsonicTrackFetcherListener {
        void subsonicTrackFetchComplete(Track track);
        void subsonicTrackFetchFailed(Track track);
    }

    private Track _track;

    /**
     * Written in doInBackground and read in onPostExecute. It stays false when the server is not
     * usable and when the track is already in Subsonic, so both cases reach
     * subsonicTrackFetchFailed.
     */
    private boolean _found;
    private SubsonicTrackFetcherListener listener;

    SubsonicTrackFetcher(Track track, SubsonicTrackFetcherListener listener) {
        this._track = track;
        this.listener = listener;
        _found = false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (MonoApp.monoKeys == null || !MonoSubsonic.isSubsonicServerOk() || !MonoSubsonic.areSubsonicServerCredentialsOk()) {
            return false;
        }
        if (!_track.inSubsonic())
            _found = _getSubsonicTracks(_track);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean bResult) {
        if (listener != null) {
            // The Boolean result is ignored here; only _found decides which callback runs.
            if (_found)
                listener.subsonicTrackFetchComplete(_track);
            else
                listener.subsonicTrackFetchFailed(_track);
        }
    }

    private static String _cleanArtist(Track track) {
        String sArtistP = track.getArtist();
        // Keeps the text before the first case-sensitive " Featuring", so "A Featuring B" becomes
        // "A".
        sArtistP = sArtistP.split(" Featuring")[0];
        return sArtistP;
    }

    private static String _cleanTitle(String title) {
        String sTitleP = title;
        // Drops everything from the first " (", so "Song (Live)" becomes "Song"; null passes
        // through as null. Both the query title and every result title go through this, so they
        // compare in the same form.
        sTitleP = sTitleP != null ? sTitleP.split(" \\(")[0] : null;
        return sTitleP;
    }

    public static boolean getSubsonicTrackInfo(Track track) {
        return _getSubsonicTracks(track);
    }

    private static boolean _getSubsonicTracks(Track track) {
        if (MonoApp.monoKeys == null)
            return false;

        if (track == null)
            return false;

        if (!MonoSubsonic.isSubsonicServerOk() || !MonoSubsonic.areSubsonicServerCredentialsOk())
            return false;

        String sTitleP = _cleanTitle(track.getTitle());

        // The query joins artist and title with an encoded space. Then spaces are encoded, '>' is
        // removed and '&' is encoded, so "A & B" and "Song" become "A%20%26%20B%20Song". No other
        // characters are encoded.
        String sArtistTrack = _cleanArtist(track) + "%20" + sTitleP;

        sArtistTrack = sArtistTrack.replaceAll(" ", "%20");
        sArtistTrack = sArtistTrack.replaceAll(">", "");
        sArtistTrack = sArtistTrack.replaceAll("&", "%26");

        String _url = MonoSubsonic.buildSubsonicUrl("search3.view", false) + "&query=" + sArtistTrack;

        String result = SslUtils.getJSON_SSL(_url, MonoSubsonic.getSubCertificateName());

        try {
            JSONObject jsonroot = new JSONObject(result)
                    , subResponse = MonoApp.getJSONObject(jsonroot, "subsonic-response")
                    , searchResult3;
            if (subResponse == null)
                return false;
            searchResult3 = MonoApp.getJSONObject(subResponse, "searchResult3");
            if (searchResult3 == null)
                return false;
            JSONArray songs = MonoApp.getJSONArray(searchResult3, "song");
            if (songs == null)
                return false;
            // Only titles are compared, case-insensitively; the artist of a result is not checked.
            // The first matching song with an id wins, and matches without an id are skipped.
            for (int z = 0; z < songs.length(); z++) {
                JSONObject song = (JSONObject) songs.get(z);
                String title = _cleanTitle(MonoApp.getJSONString(song, "title"));
                if (sTitleP != null && sTitleP.equalsIgnoreCase(title)) {
                    String id = MonoApp.getJSONString(song, "id");
                    if (id == null)
                        continue;
                    Integer dur = MonoApp.getJSONInt(song, "duration");
                    // Subsonic gives seconds, so 215 becomes 215000 ms. When the duration is
                    // missing, the track's existing length is used instead.
                    if (dur != null)
                        track.setSubsonicLength(dur * 1000);
                    else
                        track.setSubsonicLength(track.getLength()); // guess
                    track.setIdSubsonic(id);
                    track.setFileSize(MonoApp.getJSONInt(song, "size"));
                    track.setContentType(MonoApp.getJSONString(song, "contentType"));
                    // Art that is already set is kept; Subsonic art is applied only when no small
                    // image URL exists.
                    if (track.getSmallImageURL() == null) {
                        // cover art not set yet, use Subsonic
                        String carid = MonoApp.getJSONString(song, "coverArt");
                        SubsonicTrackListFetcher.setCoverArt(track, carid);
                    }
                    track.setFileType(MonoApp.getJSONString(song, "suffix"));
                    track.setAlbum(MonoApp.getJSONString(song, "album"));
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}

/*
 * Searches the configured Subsonic server for artists by name and parses the JSON reply into
 * SubsonicArtistItem objects. The AsyncTask runs the search off the main thread and then signals
 * its listener. The static methods can also be called directly from background code, and
 * getArtistId builds on getSubsonicArtists to turn a name into a server id. Each entry point first
 * checks that keys, server and credentials are set up, and shows the not-set-up message otherwise.
 */
package com.pellalia;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubsonicArtistFetcher extends AsyncTask<Void, Void, Boolean> {
    private List<SubsonicArtistItem> _list;
    /**
     * Static, so this value is shared across all instances of this task.
     */
    private static String _query;
    private SubsonicArtistFetcherListener _l;

    SubsonicArtistFetcher(String q, SubsonicArtistFetcherListener l) {
        _query = q;
        _l = l;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(MonoApp.monoKeys != null && MonoSubsonic.isSubsonicServerOk() && MonoSubsonic.areSubsonicServerCredentialsOk()) {
            // Results are kept in the task; the listener callback below takes no arguments and so
            // receives none of them.
            _list = getSubsonicArtists(_query);
            return true;
        }

        SubsonicUtils.showNotSetupMessage();
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the main thread for both outcomes, since success is not checked.
        if(_l != null)
            _l.subsonicArtistFetchComplete();
    }


    /**
     * Builds a search3 URL that asks for artists only by setting the album and song counts to
     * zero; q is appended as given, without the encoding that getSubsonicArtists applies.
     */
    public static String prepArtistSearchUrl(String q) {
        String marshal = MonoSubsonic.buildSubsonicUrl("search3", false);

        marshal += "&query=" + q;
        marshal += "&albumCount=0";
        marshal += "&songCount=0";

        return marshal;
    }

    /*
        Gets the item ID for a supplied Artist Name
     */
    public static String getArtistId(String artist) {
        // Returns the id of the first result whose name equals the argument ignoring case, e.g.
        // "abba" matches "ABBA"; returns null when nothing matches or the server is not set up.
        List<SubsonicArtistItem> listSubsonicArtists;

        listSubsonicArtists = getSubsonicArtists(artist);

        // getSubsonicArtists returns null only when the server is not configured.
        if(listSubsonicArtists != null) {   // just make sure...
            for (SubsonicArtistItem artistItem : listSubsonicArtists) {
                if (artistItem.artist.equalsIgnoreCase(artist)) {
                    return artistItem.id;
                }
            }
        }

        return null;
    }

    private static SubsonicArtistItem createArtistItem() {
        return new SubsonicArtistItem();
    }

    /**
     * Returns an empty list when the reply fails to parse or lacks any of subsonic-response,
     * searchResult3 or artist, and returns null only when setup is incomplete.
     */
    public static List<SubsonicArtistItem> getSubsonicArtists(String artist) {
        if(MonoApp.monoKeys != null && MonoSubsonic.isSubsonicServerOk() && MonoSubsonic.areSubsonicServerCredentialsOk()) {
            List<SubsonicArtistItem> listArtistItems = new ArrayList<>();

            // Search the Subsonic server for the artist
            String search = MonoSubsonic.buildSubsonicUrl("search3.view", false);

            try {
                // Encoding stops spaces and ampersands in the name from breaking the query string,
                // e.g. "Simon & Garfunkel" becomes "Simon+%26+Garfunkel".
                search +="&query=" + URLEncoder.encode(artist, "utf-8");
            }
            catch(UnsupportedEncodingException dw) {
                // do nothing
            }

            final String cert = MonoSubsonic.getSubCertificateName();
            final String response = SslUtils.getJSON_SSL(search, cert);

            try {
                final JSONObject jobj = new JSONObject(response);
                final JSONObject subRoot = MonoApp.getJSONObject(jobj, "subsonic-response");

                if (subRoot != null) {
                    final JSONObject subSearch3 = MonoApp.getJSONObject(subRoot, "searchResult3");

                    if(subSearch3 != null) {
                        final JSONArray jartists = MonoApp.getJSONArray(subSearch3, "artist");

                        if (jartists != null) {
                            // Once we have the main, go through all the Artist Items
                            for (int i = 0; i < jartists.length(); ++i) {
                                // Each element is read as an object, and its name, id and coverArt
                                // values are copied as strings.
                                final JSONObject jartist = (JSONObject) jartists.get(i);

                                if (jartist != null) {
                                    SubsonicArtistItem sai = createArtistItem();

                                    sai.artist = MonoApp.getJSONString(jartist, "name");
                                    sai.id = MonoApp.getJSONString(jartist, "id");
                                    sai.coverArt = MonoApp.getJSONString(jartist, "coverArt");

                                    listArtistItems.add(sai);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            return listArtistItems;
        }

        SubsonicUtils.showNotSetupMessage();
        return null;
    }

    interface SubsonicArtistFetcherListener {
        void subsonicArtistFetchComplete();
    }
}

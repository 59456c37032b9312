/*
 * Runs a background search for the text typed into a search field and shows the matches as a
 * drop-down list. The constructor marks the home activity as fetching. doInBackground picks a
 * lookup by the type string, and each lookup appends QueryItems to the caller's list and returns
 * that list, or null. onPostExecute then wraps the results in the inner adapter, restores the
 * list's scroll position and clears the fetching mark. Some artist types search Spotify first and
 * fall back to MusicBrainz, and the adapter builds each row's HTML text from the same type string.
 */
package com.pellalia;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.ArtistsPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

class AutoCompleteFetcher extends AsyncTask<Void, Void, LinkedList<QueryItem>> {

    /**
     * Page index that becomes a Spotify offset of _page*50 or a MusicBrainz offset of _page*25;
     * page 0 starts at the first result.
     */
    private int _page;
    private int _offset;
    /**
     * _firstPos and _offset go to setSelectionFromTop after the adapter is replaced, so the list
     * reopens at the row and pixel offset the caller recorded.
     */
    private int _firstPos;
    private String _text;
    private String _type;
    private ListView _list;
    private MonoHomeActivity _h;
    /**
     * Caller-owned list that every lookup appends to and returns; it is never cleared here, so
     * items already in it stay ahead of the new ones.
     */
    private LinkedList<QueryItem> _listItems;

    AutoCompleteFetcher(LinkedList<QueryItem> list, ListView listView, TextView v, String type, String text,
                        int page, MonoHomeActivity h, int firstPos, int offset) {
        _listItems = list;
        _list = listView;
        _type = type;
        _text = text;
        _page = page;
        _h = h;
        _firstPos = firstPos;
        _offset = offset;
        // Setting the mark in the constructor turns it on as soon as the task exists, before
        // execute is called; onPostExecute clears it with resetFetching.
        _h.setFetching();
    }

    @Override
    protected LinkedList<QueryItem> doInBackground(Void... none) {
        // These types all need an artist name, so their text is resolved through the artist
        // search.
        if (_type.equals("MusicBrainz Releases") ||
                _type.equals("Last.fm Top Tracks") ||
                _type.equals("Web Images") ||
                _type.equals("Last.fm Similar") ||
                _type.equals("Songkick Concerts") ||
                _type.equals("Bio") ||
                _type.equals("Artist News")) {
            return _lookupArtist();
        }
        else if (_type.equals("MusicBrainz Track")) {
            return _lookupTrack();
        }
        else if (_type.equals("MusicBrainz Album")) {
            return _lookupAlbum();
        }
        else if (_type.equals("YouTube Playlists")) {
            return MonoApp.getApp().ytUtils.lookupYouTubePlaylists(_listItems, _text);
        }
        else if (_type.equals("Subsonic Artists")) {
            return _lookupSubsonicArtist();
        }
        else if (_type.equals("Subsonic Albums")) {
            return _lookupSubsonicAlbums();
        }
        else if (_type.equals("Device Artists")) {
            return MediaStoreUtils.lookupDeviceArtist(_listItems,_text);
        }
        else if (_type.equals("Device Albums")) {
            return MediaStoreUtils.lookupDeviceAlbum(_listItems,_text, false);
        }
        else if (_type.equals("Device Tracks")) {
            return MediaStoreUtils.lookupDeviceTrack(_listItems,_text);
        }
        else {
            // A null result makes onPostExecute show an empty list.
            return null;  // no auto-complete for other types
        }
    }

    private LinkedList<QueryItem> _lookupArtist() {
        LinkedList<QueryItem> listItems = null;

        // Of the types that reach here from doInBackground, all but MusicBrainz Releases search
        // Spotify first.
        if ((_type.equals("Last.fm Top Tracks")) ||
                (_type.equals("Web Images")) ||
                (_type.equals("Last.fm Similar")) ||
                (_type.equals("Songkick Concerts")) ||
                (_type.equals("Bio")) ||
                (_type.equals("Artist News"))) {
            listItems = _lookupSpotifyArtist2();
        }
        else if (_type.equals("Subsonic Artists")) {
            listItems = _lookupSubsonicArtist();
        }
        else if (_type.equals("Device Artists")) {
            listItems = MediaStoreUtils.lookupDeviceArtist(_listItems, _text);
        }
        else {
            listItems = _lookupMusicBrainzArtist();
        }
        // The fallback also runs when MonoApp.monoKeys is null, because the Spotify lookup then
        // returns the list unchanged.
        if (listItems == null || listItems.size() == 0) {  // if the lookup finds nothing fall back to this
            listItems = _lookupMusicBrainzArtist();
        }
        return listItems;
    }

    private LinkedList<QueryItem> _lookupSubsonicArtist() {
        // Returns null rather than the list when the server check fails, so the drop-down shows no
        // rows.
        if (!MonoSubsonic.isSubsonicServerOk())
            return null;

        // Each Subsonic artist becomes an item whose name serves as both artist and display text,
        // with the Subsonic id in idArtist.
        for (SubsonicArtistItem item : SubsonicArtistFetcher.getSubsonicArtists(_text.trim())) {
            QueryItem qitem = new QueryItem();
            qitem.artist = item.artist;
            qitem.idArtist = item.id;
            qitem.display = item.artist;
            _listItems.add(qitem);
        }
        return _listItems;
    }

    private LinkedList<QueryItem> _lookupSubsonicAlbums() {
        if (!MonoSubsonic.isSubsonicServerOk())
            return null;

        // getAlbums fills _listItems directly; no return value is used.
        SubsonicAlbumLookupFetcher.getAlbums(_listItems, _text.trim());

        return _listItems;
    }

    private LinkedList<QueryItem> _lookupMusicBrainzArtist() {
        // The trimmed text is wrapped in quotes with a trailing "~". Like the album and track
        // queries, it is passed through prepURLString.
        String query = MusicBrainz.MBSITE + "/ws/2/artist/?fmt=json&query=\"" + MonoApp.prepURLString(_text.trim()) + "~\"";
        try {
            JSONObject json = (JSONObject) MusicBrainz.getJSON(query);
            if (json != null) {
                // A JSONException stops the loop but keeps the items already added, and the
                // prioritising step below still runs.
                JSONArray artists = json.getJSONArray("artists");
                if (artists != null) {
                    for (int ii=0; ii<artists.length(); ++ii) {
                        JSONObject mbartist = artists.getJSONObject(ii);
                        if (mbartist != null) {
                            QueryItem artist = new QueryItem();
                            artist.artist = MonoApp.getJSONString(mbartist, "name");
                            artist.idArtist = MonoApp.getJSONString(mbartist, "id");
                            artist.display = artist.artist;
                            // The disambiguation is kept so the adapter can show it in small
                            // italics after the name.
                            artist.disambiguation = MonoApp.getJSONString(mbartist, "disambiguation");
                            _listItems.add(artist);
                        }
                    }
                }
            }
        }
        catch (JSONException err) {
            err.printStackTrace();
        }

        // prioritize matched query
        _prioritizeMatchedArtist(_listItems, _text.trim());

        return _listItems;
    }

    /**
     * Searches Spotify for up to 50 artists per page, e.g. page 2 asks for offset 100. It returns
     * the list untouched when MonoApp.monoKeys is null, and it swallows RetrofitError and
     * IndexOutOfBoundsException, keeping whatever was added before the error.
     */
    private LinkedList<QueryItem> _lookupSpotifyArtist2() {
        if (MonoApp.monoKeys == null) {
            return _listItems;
        }
        SpotifyService spotify = MonoApp.spotifyApi.getService();
        Map<String,Object> options = new HashMap<>();
        options.put("offset", _page * 50);
        options.put("limit", 50);
        String text = _text.trim();
        try {
            ArtistsPager ap = spotify.searchArtists(text, options);
            if (ap != null) {
                // Spotify items carry only the name; idArtist and disambiguation stay unset.
                List<kaaes.spotify.webapi.android.models.Artist> arj = ap.artists.items;
                if (arj != null) {
                    for (int ii = 0; ii < arj.size(); ++ii) {
                        kaaes.spotify.webapi.android.models.Artist sart = arj.get(ii);
                        QueryItem artist = new QueryItem();
                        artist.artist = sart.name;
                        artist.display = artist.artist;
                        _listItems.add(artist);
                    }
                }
                // Runs only when a pager came back, after every item of this page has been added.
                _prioritizeMatchedArtist(_listItems, text);
            }
        }
        catch (RetrofitError err) {
            err.getMessage();    // ignore
        }
        catch (IndexOutOfBoundsException err) {
            err.getMessage();
        }
        return _listItems;
    }

    /**
     * Spotify artist search done over plain HTTP: the text goes through prepURLString, spaces
     * become %20, and the results are limited to 50 artists in the US market. An
     * IllegalArgumentException from httpGet shows a toast instead of results.
     */
    private LinkedList<QueryItem> _lookupSpotifyArtist() {
        if (MonoApp.monoKeys == null) {
            return _listItems;
        }
        String spotifySearchUrl = "https://api.spotify.com/v1/search?query=";
        String text = _text;
        String query = (spotifySearchUrl + MonoApp.prepURLString(text) + "&limit=50&type=artist&market=US").replaceAll(" ", "%20");

        try {
            String result = MonoApp.httpGet(query);
            if (result != null && !result.isEmpty()) {
                try {
                    JSONObject json = MonoApp.getJSONObject(new JSONObject(result), "artists");
                    if (json != null) {
                        JSONArray arj = MonoApp.getJSONArray(json, "items");
                        if (arj != null) {
                            for (int ii=0; ii<arj.length(); ++ii) {
                                JSONObject sart = arj.getJSONObject(ii);
                                QueryItem artist = new QueryItem();
                                artist.artist = MonoApp.getJSONString(sart,"name");
                                artist.display = artist.artist;
                                _listItems.add(artist);
                            }
                        }
                    }
                }
                catch (JSONException err) {
                    err.printStackTrace();
                    // Returning here skips the prioritising step when the response is not valid
                    // JSON.
                    return _listItems;
                }
                _prioritizeMatchedArtist(_listItems, text);
            }
        }
        catch (IllegalArgumentException err) {    // potentially thrown by MonoApp.httpGet
            MonoContext.toastThis("Illegal Character\nin Search String");
        }
        return _listItems;
    }

    /**
     * Moves the first item whose artist equals the typed text, ignoring case, to the head of the
     * list so an exact match is offered first. _capitalize also collapses runs of spaces, so
     * typing 'daft  punk' matches an artist 'Daft Punk'. The break is required because the list is
     * changed under the live iterator, and only the first match moves.
     */
    private void _prioritizeMatchedArtist(LinkedList<QueryItem> listItems, String text) {
        String query = _capitalize(text);
        for (Iterator<QueryItem> it = listItems.iterator(); it.hasNext();) {
            QueryItem item = it.next();
            if (item != null && item.artist.equalsIgnoreCase(query)) {
                it.remove();
                listItems.add(0, item);
                break;
            }
        }
    }

    private LinkedList<QueryItem> _lookupAlbum() {
        // Pages are 25 results wide, e.g. page 3 gives offset 75. The text goes through
        // prepURLString and any remaining spaces are escaped as %20.
        int offset = _page * 25;
        String query2 = MusicBrainz.MBSITE + "/ws/2/release-group/?fmt=json&query=\"" + MonoApp.prepURLString(_text.trim()) + "~\"";
        query2 = (query2+"&offset="+offset).replaceAll(" ", "%20");

        try {
            JSONObject json = (JSONObject) MusicBrainz.getJSON(query2);
            if (json != null) {
                JSONArray aj = MonoApp.getJSONArray(json, "release-groups");
                if (aj != null) {
                    for (int jj=0; jj<aj.length(); ++jj) {
                        JSONObject mba = aj.getJSONObject(jj);
                        if (mba != null) {
                            String type = MonoApp.getJSONString(mba,"primary-type");
                            // Only release groups whose primary type is Album are kept; other
                            // types and groups with no type are skipped.
                            if (type != null && type.equals("Album")) {
                                QueryItem ai = new QueryItem();
                                ai.album = MonoApp.getJSONString(mba,"title");

                                // Only the first artist credit is read, so a release with several
                                // credited artists shows the first one.
                                JSONArray ac = MonoApp.getJSONArray(mba, "artist-credit");
                                if (ac != null && ac.length() > 0) {
                                    // get artist
                                    JSONObject ao = ac.getJSONObject(0);
                                    if (ao != null) {
                                        JSONObject a = MonoApp.getJSONObject(ao, "artist");
                                        if (a != null) {
                                            ai.artist = MonoApp.getJSONString(a,"name");
                                            ai.idArtist = MonoApp.getJSONString(a,"id");
                                        }
                                    }
                                }
                                // idAlbum is the id of the group's first listed release, not the
                                // release group's own id.
                                JSONArray rel = MonoApp.getJSONArray(mba, "releases");
                                if (rel != null && rel.length() > 0) {
                                    JSONObject ro = (JSONObject)rel.get(0);
                                    if (ro != null) {
                                        ai.idAlbum = MonoApp.getJSONString(ro,"id");
                                    }
                                }
                                _listItems.add(ai);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException err) {
            err.getMessage();
        }
        return _listItems;
    }

    private LinkedList<QueryItem> _lookupTrack() {
        // Uses the same 25-per-page offset and escaping as the album lookup.
        int offset = _page * 25;
        String query2 = MusicBrainz.MBSITE + "/ws/2/recording/?fmt=json&query=\"" + MonoApp.prepURLString(_text.trim()) + "~\"";
        query2 = (query2+"&offset="+offset).replaceAll(" ", "%20");

        try {
            JSONObject json = (JSONObject) MusicBrainz.getJSON(query2);
            if (json != null) {
                JSONArray arr = MonoApp.getJSONArray(json, "recordings");
                if (arr != null) {
                    for (int ii=0; ii<arr.length(); ++ii) {
                        JSONObject o = arr.getJSONObject(ii);
                        if (o != null) {
                            QueryItem ti = new QueryItem();
                            ti.track = MonoApp.getJSONString(o, "title");

                            JSONArray ac = MonoApp.getJSONArray(o, "artist-credit");
                            if (ac != null && ac.length() > 0) {
                                // get artist
                                JSONObject ao = ac.getJSONObject(0);
                                if (ao != null) {
                                    JSONObject a = MonoApp.getJSONObject(ao, "artist");
                                    if (a != null) {
                                        ti.artist = MonoApp.getJSONString(a,"name");
                                        ti.idArtist = MonoApp.getJSONString(a,"id");
                                    }
                                }
                            }
                            // An artist and title pair that is already present, compared without
                            // case, is added only once.
                            _addTrackIfUnique(ti);
                        }
                    }
                }
            }
        }
        catch (JSONException err) {
            err.printStackTrace();
        }
        return _listItems;
    }

    /**
     * Scans the whole list, including items that were there before this lookup, and adds the track
     * only if no item has the same artist and track ignoring case. For example, 'Yesterday' by
     * 'The Beatles' is skipped when 'YESTERDAY' by 'the beatles' is already listed.
     * equalsIgnoreCase is called on the existing item's fields, so those fields are expected to be
     * non-null.
     */
    private void _addTrackIfUnique(QueryItem query) {
        if (query == null)
            return;
        boolean found = false;
        for (Iterator<QueryItem> it = _listItems.iterator(); it.hasNext(); ) {
        	QueryItem t = it.next();
            if (t.artist.equalsIgnoreCase(query.artist) &&
                    t.track.equalsIgnoreCase(query.track)) {
                found = true;
                break;
            }
        }
        if (!found) {
        	_listItems.add(query);
        }
    }

    /**
     * Upper-cases the first letter of each space-separated word, leaves the rest of the word as it
     * is, and rejoins the words with single spaces. For example, ' abba  gold' becomes 'Abba
     * Gold'.
     */
    private String _capitalize(String s) {
        String[] a = s.split(" ");
        String q = "";
        boolean first = true;
        for (String word : a) {
            if (word.isEmpty())
                continue;  // consecutive spaces yield empty words
            if (first)
                first = false;
            else
                q += " ";
            q += Character.toUpperCase(word.charAt(0));
            q += word.substring(1, word.length());
        }
        return q;
    }

    @Override
    protected void onPostExecute(LinkedList<QueryItem> listItems) {
        // A null or empty result becomes an empty array, so the adapter is still replaced and the
        // old suggestions disappear.
        QueryItem[] ai = null;
        if (listItems != null && listItems.size() > 0) {
            ai = listItems.toArray(new QueryItem[0]);
        }
        else
            ai = new QueryItem[0];
        AutoCompleteAdapter ma = new AutoCompleteAdapter(_list.getContext(), ai, _type);
        _list.setAdapter(ma);
        _list.setVisibility(View.VISIBLE);
        // Restores the scroll position the caller recorded, so the refreshed list does not jump
        // back to the top.
        _list.setSelectionFromTop(_firstPos, _offset);
        _list.bringToFront();

        // Clears the busy mark that the constructor set.
        _h.resetFetching();
    }

    /**
     * Hides the list but keeps its adapter, so making it visible again shows the same rows.
     */
    public void hideMenu() {
        _list.setVisibility(View.INVISIBLE);
    }

    /**
     * Renders each QueryItem as one HTML-formatted row, with the type string choosing which fields
     * form the text.
     */
    private class AutoCompleteAdapter extends ArrayAdapter<QueryItem> {

        private String _type;
        private QueryItem[] _values;
        private LayoutInflater _inflater;

        public AutoCompleteAdapter(Context context, QueryItem[] values, String type) {
            super(context, R.layout.autocompleterow, values);
            _values = values;
            _inflater = LayoutInflater.from(context);
            _type = type;

        }

        /**
         * Rows reuse recycled views: the TextView is stored in the view's tag when the row is
         * first inflated and read back from it afterwards, so findViewById runs once per row view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            TextView tv;

            if (convertView == null) {

                // inflate the row and keep its TextView in the tag for reuse
                view = _inflater.inflate(R.layout.autocompleterow, null);

                tv = (TextView) view.findViewById(R.id.rowTextView);
                tv.setPadding(2, 5, 2, 5);
                tv.setGravity(Gravity.START);

                view.setTag(tv);
            }
            else {
                // View is being recycled, retrieve the TextView from its tag
                view = convertView;
                tv = (TextView)view.getTag();
            }

            if (_values == null)
                return view;
            QueryItem item = _values[position];

            // The display text is written back into the item's display field before it is
            // rendered. Artist types show the name, followed by the disambiguation in small
            // italics when it is non-empty.
            if (_type.equals("MusicBrainz Releases") ||
                    _type.equals("Last.fm Top Tracks") ||
                    _type.equals("Web Images") ||
                    _type.equals("Last.fm Similar") ||
                    _type.equals("Songkick Concerts") ||
                    _type.equals("Bio") ||
                    _type.equals("Artist News")) {
                item.display = item.artist;
                if (item.disambiguation != null && item.disambiguation.length() > 0) {
                    item.display += "<i><small> (" + item.disambiguation + ")<small></i>";
                }
            }
            else if (_type.equals("Device Artists")) {
                item.display = item.artist;
            }
            else if (_type.equals("Device Tracks")) {
                item.display = item.track + "<br><i><small>" + item.artist + "<small></i>";
            }
            else if (_type.equals("MusicBrainz Album") ||
                     _type.equals("Subsonic Albums") ||
                     _type.equals("Device Albums")) {
                item.display = item.album + "<br><i><small>" + item.artist + "<small></i>";
            }
            else if (_type.equals("MusicBrainz Track")) {
                // An item whose status is ALL is shown as a Select All entry instead of a track.
                if (item.status != null && item.status.equals("ALL"))
                    item.display = "Select All";
                else {
                    item.display = item.track + "<i><small> by " + item.artist;
                    // The album is appended in parentheses only when it is set and non-empty.
                    if (item.album != null && !item.album.isEmpty())
                        item.display += " (on " + item.album + ")<small></i>";
                    else
                        item.display += "<small></i>";
                }
            }
            // Types not matched above keep the display text their lookup set; Html.fromHtml turns
            // the tags into styled text.
            tv.setText(Html.fromHtml(item.display));

            return view;
        }

    }

}

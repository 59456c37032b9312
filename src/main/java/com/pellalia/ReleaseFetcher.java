/*
 * Runs in the background to find the release id for the release attached to a MonoPlaylist, and
 * stores it with setIdRelease. _getRelease resolves candidate artist ids through MusicBrainz,
 * walks each artist's Album and EP release groups whose title matches, and takes the first
 * matching release inside one. Unless the task is a tickler, onPostExecute then does one of two
 * things. On failure it shows a toast and stops the busy spinner. On success it marks release info
 * as fetched and starts a TrackFetcher for the same playlist.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReleaseFetcher  extends AsyncTask<Void,Void,Boolean>
{
    private Activity   _activity;
    private MonoPlaylist _playlist;
    /**
     * When true, only the id lookup runs, and no toast, spinner stop or track fetch follows.
     */
    private boolean _tickler;

    ReleaseFetcher(Activity parent, MonoPlaylist pl, boolean tickler)
    {
        _activity = parent;
        _playlist = pl;
        _tickler = tickler;
    }

    @Override
    protected Boolean doInBackground(Void... args)
    {
        return _getRelease();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (!_tickler)
        {
            Release rel = _playlist.getRelease();

            if (!result)
            {
                String msg = "No release info for " + rel.getArtist() + ", " + rel.getTitle();
                MonoContext.toastThis(_activity, msg, 100);
                BusySpin.stop();
            } else
            {
                rel.setReleaseInfoFetched(true);

                // fetch the track list for this release
                TrackFetcher tracks = new TrackFetcher(_activity);
                tracks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _playlist);
            }
        }
    }

    // aggressively try to find the release in MB
    // DATE,TRACKS,etc are not important here - just idrelease
    private Boolean _getRelease()
    {
        Release release = _playlist.getRelease();
        List<String> artistList;

        // The artist name goes through MonoApp.artistMap first, and the "various artists" check is
        // made on the mapped name, ignoring case.
        String artist = MonoApp.artistMap(release.getArtist());
        // don't try VA
        if (artist.equalsIgnoreCase("various artists"))
            return false;

        artistList = MusicBrainz.getArtistIds(artist);

        // This is the fallback for joint credits: the unmapped name is cut at the first " &", so
        // "Simon & Garfunkel" is searched as "Simon". A name with no ampersand gives up at once.
        if (artistList == null || artistList.size() == 0)
        {
            artist = release.getArtist();

            if (!artist.contains("&"))
                return false;

            artist = artist.split(" &")[0];
            artistList = MusicBrainz.getArtistIds(artist);

            // if no matches, give up
            if (artistList == null || artistList.size() == 0)
                return false;
        }

        // single match with title
        for (String idArtist : artistList)
        {
            // A null query result ends the whole search with false, even if later artist ids are
            // still untried.
            JSONObject obj = MusicBrainz.getAlbumQuery(idArtist, release.getTitle());
            if (obj == null)
                // query failed
                return false;

            // A JSONException in one artist's results is swallowed, and the loop moves on to the
            // next artist id.
            try
            {
                JSONArray albums = MonoApp.getJSONArray(obj, "release-groups");
                if (albums == null)
                    continue;

                ///////////////////////////////////////////////////////////
                // for each release-group
                ///////////////////////////////////////////////////////////
                for (int i = 0; i < albums.length(); ++i)
                {
                    JSONObject alb = albums.getJSONObject(i);
                    if (alb == null)
                        continue;

                    String type = MonoApp.getJSONString(alb, "primary-type");
                    String name = MonoApp.getJSONString(alb, "title");

                    if (type == null || name == null)
                        continue;

                    // Any primary type other than Album or EP is skipped.
                    if (!type.equals("Album") && !type.equals("EP"))
                        continue;

                    // if a title match, go ahead and look for the release id
                    if (!_compareStrings(name, release.getTitle()))
                        continue;

                    JSONArray releases = MonoApp.getJSONArray(alb, "releases");
                    if (releases == null)
                        continue;

                    ///////////////////////////////////////////////////////
                    // for each release
                    ///////////////////////////////////////////////////////
                    for (int k = 0; k < releases.length(); ++k)
                    {
                        JSONObject rel = releases.getJSONObject(k);
                        if (rel == null)
                            continue;

                        String title = MonoApp.getJSONString(rel, "title");
                        if (title == null)
                            continue;

                        // The first release in the first matching group whose own title also
                        // matches wins, and the search stops there.
                        if (_compareStrings(title, release.getTitle()))
                        {
                            String id = MonoApp.getJSONString(rel, "id");
                            release.setIdRelease(id);
                            // success - release found
                            return true;
                        }
                    }
                }
            } catch (JSONException jex)
            { }
        }

        // giving up - release not found
        return false;
    }

    // ignore any characters that have different encodings
    private boolean _compareStrings(String str1, String str2)
    {
        // Both strings have U+2019 replaced by a plain apostrophe and are then compared ignoring
        // case, so "Don’t Stop" matches "don't stop". A null on either side never matches.
        if (str1 == null || str2 == null)
            return false;

        String uni1 = str1.replaceAll("\u2019", "'");
        String uni2 = str2.replaceAll("\u2019", "'");
        return(uni1.equalsIgnoreCase(uni2));
    }

}

/*
 * Looks up artists similar to a given one through the audioscrobbler artist.getsimilar web
 * service, using the mbid when one is given and the name otherwise. The constructor starts the
 * busy spinner, and doInBackground fetches the JSON and parses it into _similarList. onPostExecute
 * then handles the outcome. If nothing was found, it shows a toast and stops the spinner.
 * Otherwise it caches the list in MonoApp.cacheSimilarArtists and opens MonoSimilarActivity with
 * the artist, the mbid and type "similar" as extras.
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

class SimilarArtistFetcher extends AsyncTask<Void,Void,Boolean>
{
    private Activity   _activity;
    private String _artist;
    private String _mbid;
    private ArrayList<Artist> _similarList = new ArrayList<Artist>();

    SimilarArtistFetcher(Activity activity, String artist, String mbid)
    {
        BusySpin.start(activity);
        _activity = activity;
        _artist = MonoApp.artistTidyName(artist);
        _mbid = mbid;
    }

    @Override
    protected Boolean doInBackground(Void... args)
    {
        if (_artist == null || _artist.isEmpty())
            return false;

        return _getSimilarLastFM(_artist, _mbid);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (!result || _similarList.isEmpty())
        {
            MonoContext.toastThis(_activity, "Similar artists not found", Toast.LENGTH_SHORT);
            BusySpin.stop();
        } else
        {
            Intent similar = new Intent(_activity, MonoSimilarActivity.class);
            similar.putExtra("artist", _artist);
            similar.putExtra("mbid", _mbid);
            similar.putExtra("type", "similar");
            MonoApp.cacheSimilarArtists = _similarList;
            _activity.startActivity(similar);
        }
    }

    private void _parseSimilarArtists(String similarJSON)
    {
        try
        {
            JSONObject data = new JSONObject(similarJSON);
            data = MonoApp.getJSONObject(data, "similarartists");
            if (data == null)
                return;

            // A lone object under "artist" is not a JSONArray, so that response adds no artists.
            Object ob = data.get("artist");
            if (!(ob instanceof JSONArray))
                return;

            JSONArray arr = MonoApp.getJSONArray(data, "artist");

            if (arr == null)
                return;

            for (int i = 0; i < arr.length(); ++i)
            {
                JSONObject obj = (JSONObject)arr.get(i);
                if (obj == null)
                    continue;

                String strVal = MonoApp.getJSONString(obj, "match");
                double val = Double.valueOf(strVal);
                // The loop stops at the first entry below 0.15 rather than skipping it, so matches
                // of 0.9, 0.4, 0.1 and 0.5 keep only the first two.
                if (val < 0.150)   // must be at least 15% similar
                    return;

                String name = MonoApp.getJSONString(obj, "name");
                String id = MonoApp.getJSONString(obj, "mbid");

                _addArtistToList(name, id, strVal, null, null, null);
            }
        } catch (JSONException jex)
        {
            jex.printStackTrace();
        }
    }

    /**
     * Spaces become %20 and both & and + become "and", so "Simon & Garfunkel" turns into
     * "Simon%20and%20Garfunkel".
     */
    private String _fixArtist(String name)
    {
        String fixed = name.replaceAll(" ", "%20");
        fixed = fixed.replaceAll("&", "and");
        fixed = fixed.replaceAll("\\+", "and");
        return(fixed);
    }

    private Boolean _getSimilarLastFM(String artist, String mbid)
    {
        _similarList.clear();

        if (MonoApp.monoKeys == null)
            return false;

        String url =  "https://ws.audioscrobbler.com/2.0/?method=artist.getsimilar&format=json&api_key=" + MonoApp.monoKeys.audioscrobbler;

        if (mbid == null || mbid.isEmpty())
            url += "&artist=" + _fixArtist(artist);
        else
            url += "&mbid=" + mbid;

        String json = MonoContext.getJSON(url);
        _parseSimilarArtists(json);

        // True means only that a request was made; onPostExecute separately checks whether the
        // list is empty.
        return(true);
    }

    private void _addArtistToList(String artist, String mbid, String score, String fans, String thumbURL, String HRImageURL)
    {
        Artist art = new Artist(artist, mbid, score, fans, thumbURL, HRImageURL);
        _similarList.add(art);
    }
}

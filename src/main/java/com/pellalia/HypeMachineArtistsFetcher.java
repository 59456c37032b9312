/*
 * doInBackground fills _artistList from one request for up to 50 names. onPostExecute then either
 * hands the list over through the static MonoApp.cacheSimilarArtists and starts
 * MonoSimilarActivity, or shows a toast and stops the BusySpin. The list travels through that
 * static cache, not through the Intent.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the Hype Machine popular artists and opens the similar-artists screen with them; their
 * images are fetched there.
 */
class HypeMachineArtistsFetcher extends AsyncTask<Void, Void, Boolean>
{
    private Activity _activity;
    private ArrayList<Artist> _artistList = new ArrayList<>();

    HypeMachineArtistsFetcher(Activity activity)
    {
        _activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // an array of artists: artist (the name)
        String json = MonoContext.getJSON("https://api.hypem.com/v2/popular/artists?count=50");
        if (json == null || json.isEmpty())
            return false;
        try
        {
            JSONArray artists = new JSONArray(json);
            for (int i = 0; i < artists.length(); i++)
            {
                String name = MonoApp.getJSONString(artists.getJSONObject(i), "artist");
                if (name != null && !name.isEmpty())
                    _artistList.add(new Artist(name, "", "", null, null, null));
            }
        }
        catch (JSONException e)
        {
            // A parse error keeps the names read so far and still reports success, so a partial
            // list is shown.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // A successful fetch that yields no names is handled like a failed one.
        if (result && !_artistList.isEmpty())
        {
            Intent intent = new Intent(_activity, MonoSimilarActivity.class);
            intent.putExtra("title", "Hype Machine: Top Artists");
            intent.putExtra("type", "hypem");
            MonoApp.cacheSimilarArtists = _artistList;
            _activity.startActivity(intent);
        }
        else
        {
            MonoContext.toastThis(_activity, "Top Artists not found", Toast.LENGTH_SHORT);
            BusySpin.stop();
        }
    }
}

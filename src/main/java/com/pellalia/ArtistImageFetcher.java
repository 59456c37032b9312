/*
 * Runs one Last.fm lookup for a single Artist off the UI thread. doInBackground builds the
 * artist.getinfo URL, fetches it through MonoContext.getJSON and picks an image URL. onPostExecute
 * then writes that URL onto the shared Artist and calls the listener. Every failure (no keys, an
 * empty reply, bad JSON, no image array) yields null, and a null result leaves the artist
 * untouched and the listener uncalled.
 */
package com.pellalia;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds an artist's image with Last.fm artist.getinfo (by MusicBrainz id when the artist has one,
 * else by name), stores the largest one on the Artist and tells the listener.
 */
class ArtistImageFetcher extends AsyncTask<Void, Void, String>
{
    private Artist _artist;
    private ArtistImageFetcherListener _listener;

    ArtistImageFetcher(Artist artist, ArtistImageFetcherListener listener)
    {
        _artist = artist;
        _listener = listener;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        // Without account keys there is no api_key to send, so the task gives up before any
        // network call.
        if (MonoApp.monoKeys == null)
            return null;

        String url = "https://ws.audioscrobbler.com/2.0/?method=artist.getinfo&format=json&api_key=" + MonoApp.monoKeys.audioscrobbler;
        String id = _artist.getId();
        try
        {
            // Fanburst artists carry a Fanburst user id, which is no MusicBrainz id (36 characters)
            if (id != null && id.length() == 36)
                url += "&mbid=" + id;
            else
                url += "&artist=" + URLEncoder.encode(MonoApp.artistTidyName(_artist.getArtist()), "UTF-8");

            String json = MonoContext.getJSON(url);
            if (json == null || json.isEmpty())
                return null;

            JSONObject info = MonoApp.getJSONObject(new JSONObject(json), "artist");
            JSONArray images = MonoApp.getJSONArray(info, "image");
            if (images == null)
                return null;

            // sizes come smallest first: keep the last one that has a URL
            String image = null;
            // Example: entries small, medium and large with URLs and extralarge with an empty
            // #text leave image at the large URL, because empty entries never overwrite it.
            for (int i = 0; i < images.length(); i++)
            {
                String u = MonoApp.getJSONString(images.getJSONObject(i), "#text");
                if (u != null && !u.isEmpty())
                    image = u;
            }
            return image;
        }
        catch (JSONException | UnsupportedEncodingException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String url)
    {
        if (url == null)
            return;

        _artist.setLargeImageURL(url);
        if (_listener != null)
            _listener.fetchComplete(url);
    }
}

/*
 * Runs one image search per task. doInBackground builds a query from the tidied artist name and
 * the optional filter, fetches from the source that _source selects, and parses the reply into
 * WebImageData entries. onPostExecute stops the BusySpin, then shows a toast for an empty list,
 * calls the listener, or caches the list in MonoApp.cacheWebImages and opens MonoWebImageActivity.
 * Every failure ends as an empty list, so onPostExecute never gets null.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches web images of an artist (Google Custom Search or Getty Images), optionally narrowed by
 * a filter text. With a listener the list goes back to it; without one the list is cached and
 * MonoWebImageActivity opens with it.
 */
class ImageListFetcher extends AsyncTask<String, Void, ArrayList<WebImageData>>
{
    /**
     * Codes for the constructor's source argument; any value other than GETTY searches Google.
     */
    static final int GOOGLE = 0;
    static final int GETTY = 1;

    private Activity _activity;
    private String _artist;
    private String _mbid;
    private int _source;
    private String _filter;
    private ImageFetcherListener _listener;

    ImageListFetcher(Activity activity, String artist, String mbid, int source, String filter, ImageFetcherListener listener)
    {
        _activity = activity;
        // The name is tidied once here, so the query, the toast and the Intent extra all use the
        // same name.
        _artist = MonoApp.artistTidyName(artist);
        _mbid = mbid;
        _source = source;
        _filter = filter;
        _listener = listener;
    }

    @Override
    protected ArrayList<WebImageData> doInBackground(String... params)
    {
        ArrayList<WebImageData> list = new ArrayList<>();
        // Missing keys or a missing artist return the empty list, which onPostExecute reports as
        // no images found.
        if (MonoApp.monoKeys == null || _artist == null)
            return list;

        try
        {
            // Example: artist "Björk" with filter "live" searches "Björk live", encoded as UTF-8
            // to Bj%C3%B6rk+live.
            String query = URLEncoder.encode(_filter == null ? _artist : _artist + " " + _filter, "UTF-8");
            // Getty takes its key in an Api-Key header and returns up to 30 results; Google takes
            // its key and engine id as query parameters and returns at most 10.
            if (_source == GETTY)
                _parseGetty(MonoContext.getJSON("https://api.gettyimages.com/v3/search/images?phrase=" + query
                        + "&page_size=30&fields=thumb,comp", "Api-Key", MonoApp.monoKeys.getty), list);
            else
                _parseGoogle(MonoContext.getJSON("https://www.googleapis.com/customsearch/v1?searchType=image&num=10&q=" + query
                        + "&key=" + MonoApp.monoKeys.publicapi + "&cx=" + MonoApp.monoKeys.googlecx), list);
        }
        catch (UnsupportedEncodingException | JSONException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /** items[]: link is the image, image.thumbnailLink its thumbnail. */
    private void _parseGoogle(String json, ArrayList<WebImageData> list) throws JSONException
    {
        if (json == null || json.isEmpty())
            return;
        JSONArray items = MonoApp.getJSONArray(new JSONObject(json), "items");
        for (int i = 0; items != null && i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            String image = MonoApp.getJSONString(item, "link");
            if (image != null)
                list.add(new WebImageData(MonoApp.getJSONString(MonoApp.getJSONObject(item, "image"), "thumbnailLink"), image));
        }
    }

    /** images[].display_sizes[]: the "comp" size is the image, "thumb" its thumbnail. */
    private void _parseGetty(String json, ArrayList<WebImageData> list) throws JSONException
    {
        if (json == null || json.isEmpty())
            return;
        JSONArray images = MonoApp.getJSONArray(new JSONObject(json), "images");
        for (int i = 0; images != null && i < images.length(); i++)
        {
            JSONArray sizes = MonoApp.getJSONArray(images.getJSONObject(i), "display_sizes");
            WebImageData data = new WebImageData();
            for (int j = 0; sizes != null && j < sizes.length(); j++)
            {
                JSONObject size = sizes.getJSONObject(j);
                String name = MonoApp.getJSONString(size, "name");
                // Other display sizes are ignored, and if a size name repeats, the last one wins.
                if ("comp".equals(name))
                    data.image = MonoApp.getJSONString(size, "uri");
                else if ("thumb".equals(name))
                    data.thumb = MonoApp.getJSONString(size, "uri");
            }
            // An image with no comp size is dropped, even if it has a thumb.
            if (data.image != null)
                list.add(data);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<WebImageData> list)
    {
        // The spinner stops on every outcome, including the listener path.
        BusySpin.stop();
        if (list.isEmpty())
        {
            MonoContext.toastThis(_activity, "No images found\nfor '" + _artist + "'", Toast.LENGTH_SHORT);
            return;
        }

        if (_listener != null)
        {
            _listener.fetchComplete(list);
            return;
        }

        // The list goes through the static cache rather than the Intent; only the artist and mbid
        // travel as extras.
        MonoApp.cacheWebImages = list;
        Intent intent = new Intent(_activity, MonoWebImageActivity.class);
        intent.putExtra("artist", _artist);
        intent.putExtra("mbid", _mbid);
        _activity.startActivity(intent);
    }
}

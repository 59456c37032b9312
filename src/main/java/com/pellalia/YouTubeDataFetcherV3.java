/*
 * Fills in one MonoVideo's title, description and image URLs from the YouTube Data API on a
 * background thread, then tells either a list adapter or a listener on the UI thread.
 * getYouTubeData builds a videos request, reads the first item's snippet and passes its thumbnails
 * map to _getImages, which ranks the available sizes by pixel area through Thumb and
 * ThumbComparator. The video object is changed in place from the background thread, so the adapter
 * or listener sees the new values once onPostExecute runs.
 */
package com.pellalia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class YouTubeDataFetcherV3 extends AsyncTask<Void, Void, Boolean>
{
    private MonoVideo _v;

    private BaseAdapter _a;
    private YouTubeDataFetcherListener _l;

    /**
     * Each constructor sets exactly one of adapter and listener; onPostExecute checks both for
     * null.
     */
    YouTubeDataFetcherV3(MonoVideo v, BaseAdapter a)
    {
        _v = v;
        _a = a;
        _l = null;
    }

    YouTubeDataFetcherV3(MonoVideo v, YouTubeDataFetcherListener l)
    {
        _v = v;
        _a = null;
        _l = l;
    }

    protected Boolean doInBackground(Void... args)
    {
        // A missing, empty or literal "null" ID skips the request, yet onPostExecute still
        // notifies with the video unchanged, since the Boolean result is ignored there.
        if ((_v == null) || (_v.getID() == null) || _v.getID().isEmpty() || _v.getID().equals("null"))
        {
            return false;
        }
        getYouTubeData(_v, _a, _l);
        return true;
    }

    protected void onPostExecute(final Boolean b)
    {
        if (_a != null)
        {
            _a.notifyDataSetChanged();
        }
        if (_l != null)
        {
            _l.YouTubeDataFetchComplete(_v);
        }
    }

    private static void getYouTubeData(MonoVideo v, BaseAdapter a, YouTubeDataFetcherListener l)
    {
        // Without a public API key nothing is requested and the video stays unfetched, so a later
        // onAttach of YouTubeListFragment starts another fetch for it.
        if ((MonoApp.monoKeys != null) && (MonoApp.monoKeys.publicapi != null) && !MonoApp.monoKeys.publicapi.isEmpty())
        {
            String serachURI = "https://www.googleapis.com/youtube/v3/videos?";

            // The query carries the video id, part=snippet and a fields mask so the reply holds
            // only title, description and thumbnails.
            String params = "id=" + v.getID();
            serachURI += params;

            String part = "&part=snippet";
            serachURI += part;

            String fields = "&fields=items(snippet/title,snippet/description,snippet/thumbnails)";
            serachURI += fields;

            String key = "&key=" + MonoApp.monoKeys.publicapi;
            serachURI += key;

            String json = MonoContext.getJSON(serachURI);

            try
            {
                JSONObject jsonObj = new JSONObject(json);

                JSONArray items = MonoApp.getJSONArray(jsonObj, "items");

                // an empty or incomplete answer leaves the video marked as not fetched
                if ((items == null) || (items.length() == 0))
                {
                    return;
                }

                JSONObject item = (JSONObject) items.get(0);

                if (item == null)
                {
                    return;
                }

                JSONObject snippet = MonoApp.getJSONObject(item, "snippet");

                if (snippet == null)
                {
                    return;
                }

                v.setTitle(MonoApp.getJSONString(snippet, "title"));

                v.setDesc(MonoApp.getJSONString(snippet, "description"));

                JSONObject thumbs = MonoApp.getJSONObject(snippet, "thumbnails");

                _getImages(thumbs, v);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Reached after a caught JSONException as well, so a reply that fails to parse still
            // marks the video fetched, unlike the early returns for an empty answer.
            v.setDataFetched(true);
        }
    }

    /**
     * Adds one Thumb for the size named by key, if the map has it, with area width times height;
     * for example 480x360 gives 172800.
     */
    private static void _createThumb(ArrayList<Thumb> thumbs, JSONObject t, String key)
    {
        if (t == null || thumbs == null)
            return;

        JSONObject o = MonoApp.getJSONObject(t, key);
        if (o == null)
            return;
        Integer w = MonoApp.getJSONInt(o, "width");
        Integer h = MonoApp.getJSONInt(o, "height");
        Integer a = w * h;
        thumbs.add(new Thumb(MonoApp.getJSONString(o, "url"), a));
    }

    /**
     * Tries five named sizes. After sorting, the largest becomes the large image and the second
     * largest the medium one, or the large one again when only one size exists. Example: default
     * 120x90, medium 320x180 and high 480x360 sort to high, medium, default, so large is high and
     * medium is medium.
     */
    private static void _getImages(JSONObject t, MonoVideo v)
    {
        if (t == null || v == null)
            return;

        ArrayList<Thumb> thumbs = new ArrayList<Thumb>();
        _createThumb(thumbs, t, "default");
        _createThumb(thumbs, t, "medium");
        _createThumb(thumbs, t, "high");
        _createThumb(thumbs, t, "standard");
        _createThumb(thumbs, t, "maxres");
        // largest area first
        Collections.sort(thumbs, new ThumbComparator());
        v.setLargeImageURL(thumbs.get(0).getUrl());
        if (thumbs.size() > 1)
        {
            v.setMediumImageURL(thumbs.get(1).getUrl());
        }
        else
        {
            v.setMediumImageURL(v.getLargeImageURL());
        }
    }

    private static class Thumb
    {
        private String url;
        private Integer area;

        Thumb(String u, Integer a)
        {
            this.url = u;
            this.area = a;
        }

        public String getUrl()
        {
            return this.url;
        }

        Integer getArea()
        {
            return this.area;
        }

    }

    private static class ThumbComparator implements Comparator<Thumb>
    {
        /**
         * Compares b to a to give descending area; equal areas keep their input order because
         * Collections.sort is stable.
         */
        public int compare(Thumb a, Thumb b)
        {
            return b.getArea().compareTo(a.getArea());
        }
    }
}

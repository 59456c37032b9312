/*
 * Fetches one page of 50 Spotify browse categories on a background thread. It then hands them to a
 * listener, or, if there is none, caches them in the app and starts the category activity. Page n
 * asks for offset n*50, so page 2 covers categories 100 to 149. A Retrofit error queues a login
 * and a new fetcher for the same page. An IndexOutOfBoundsException, raised when a category has no
 * icons, shows an end-of-list toast.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.CategoriesPager;
import kaaes.spotify.webapi.android.models.Category;

import retrofit.RetrofitError;

class SpotifyCategoryFetcher extends AsyncTask<Void, Void, Boolean> {
    private int _page;
    private Activity _a;
    /**
     * Filled on the background thread and read in onPostExecute, after doInBackground has
     * finished.
     */
    List<SpotifyCategory> _categories;
    SpotifyCategoryFetcherListener _listener;

    SpotifyCategoryFetcher(Activity a, int page, SpotifyCategoryFetcherListener listener) {
        _a = a;
        _page = page;
        _listener = listener;
        _categories = new ArrayList<>();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return _getList();
    }

    @Override
    protected void onPostExecute(Boolean b) {
        // The spinner is stopped here only when the fetch failed.
        if(b) {
            if(_listener != null) {
                _listener.spotifyCategoriesFetched(_categories);
            } else {
                Intent intent = new Intent(_a, MonoSpotifyCategoryActivity.class);
                // The list is passed through a static app field, not the intent; the cast holds
                // because _categories is made as an ArrayList.
                MonoApp.cacheSpotifyCategories = (ArrayList<SpotifyCategory>)_categories;
                _a.startActivity(intent);
            }
        }
        else {
            BusySpin.stop();
        }
    }

    private Boolean _getList() {
        SpotifyService service = MonoApp.spotifyApi.getService();
        Map<String, Object> params = new HashMap<>();
        // Page 0 gives offset 0, and page 3 gives offset 150.
        params.put("offset", _page * 50);
        params.put("limit", 50);
        try{
            CategoriesPager pager = service.getCategories(params);
            if(pager != null) {
                List<Category> items = pager.categories.items;
                for(int i = 0; i < items.size(); ++i) {
                    Category c = items.get(i);
                    if(c != null) {
                        // Only the first icon's URL is kept; a category with an empty icon list
                        // throws IndexOutOfBoundsException, which ends the loop.
                        SpotifyCategory sc = new SpotifyCategory(c.name, c.id, c.icons.get(0).url);
                        _categories.add(sc);
                    }
                }
            }
        }
        catch(RetrofitError e) {
            // log in again and retry the fetch
            MonoApp.spotifyLoginAndExecute(_a, new SpotifyUtils.StartSpotifyCategoryFetcher(_a, _page, _listener));
            return false;
        }

        catch(IndexOutOfBoundsException e) {
            // Categories already added are not delivered, because the result is false.
            MonoContext.toastThis(MonoApp.getApp(), "That's the end", Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
}

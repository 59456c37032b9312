/*
 * Fetches the user's followed Spotify artists on a background thread and turns each one into an
 * Artist with its first image URL. Back on the UI thread, it gives the list to a listener, or, if
 * there is none, caches it in the app and opens the similar-artists screen titled "Followed
 * Artists". An empty result with no listener shows a toast. A Retrofit error queues a login and a
 * new fetcher for the same page, and the failed run only stops the spinner.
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
import kaaes.spotify.webapi.android.models.ArtistsCursorPager;
import kaaes.spotify.webapi.android.models.Image;

import retrofit.RetrofitError;

class SpotifyFollowedArtistsFetcher extends AsyncTask<Void, Void, Boolean>{

    private Activity _a;
    private int _page;
    /**
     * Filled by _getList on the background thread.
     */
    private ArrayList<Artist> _artists;
    private SpotifyFollowedArtistsFetcherListener _listener;

    SpotifyFollowedArtistsFetcher(Activity a, int page, SpotifyFollowedArtistsFetcherListener listener) {
        super();
        _a = a;
        _page = page;
        _listener = listener;
        _artists = new ArrayList<>();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return _getList();
    }

    @Override
    protected void onPostExecute(final Boolean status) {
        // onPostExecute already runs on the UI thread, where Activity.runOnUiThread runs the
        // action at once.
        _a.runOnUiThread(new Runnable() {
            public void run() {
                if(status) {
                    // A listener gets the list even when it is empty.
                    if(_listener != null) {
                        _listener.spotifyFollowedArtistsFetched(_artists);
                    }
                    else
                    if(_artists.size() > 0) {
                        Intent intent = new Intent(MonoApp.getApp(), MonoSimilarActivity.class);
                        intent.putExtra("type", "spotify");
                        intent.putExtra("title", "Followed Artists");
                        // The list is passed through a static app field rather than as an intent
                        // extra.
                        MonoApp.cacheSimilarArtists = _artists;
                        _a.startActivity(intent);
                    }
                    else {
                        MonoContext.toastThis(_a, "No Spotify Followed Artists Found", Toast.LENGTH_SHORT);
                        BusySpin.stop();
                    }
                }
                else {
                    BusySpin.stop();
                }
            }
        });
    }

    private void _addArtist(String name, String imageURL) {
        // The same URL fills all three image slots, and the two other fields are empty strings.
        Artist a = new Artist(name, "", "", imageURL, imageURL,imageURL);
        _artists.add(a);
    }

    private Boolean _getList() {
        SpotifyService service = MonoApp.spotifyApi.getService();
        Map<String, Object> params = new HashMap<>();
        // Page n requests offset n*50, so page 1 gives offset 50.
        params.put("offset", _page * 50);
        params.put("limit", 50);
        try{
            ArtistsCursorPager pager = service.getFollowedArtists(params);
            List<kaaes.spotify.webapi.android.models.Artist> artists = pager.artists.items;
            if(artists != null) {
                for(kaaes.spotify.webapi.android.models.Artist a : artists) {
                    String name = a.name, img = null;
                    // only the first image is used
                    for(Image i : a.images) {
                        img = i.url;
                        break;
                    }
                    // img is still null here for an artist with no images.
                    _addArtist(name, img);
                }
            }
        }

        catch (RetrofitError e) {
            MonoApp.spotifyLoginAndExecute(_a, new SpotifyUtils.StartSpotifyFollowedArtistsFetcher(_a, _page, _listener));
            return false;
        }

        catch(IndexOutOfBoundsException e) {
            MonoContext.toastThis(MonoApp.getApp(), "That's the end", Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }
}

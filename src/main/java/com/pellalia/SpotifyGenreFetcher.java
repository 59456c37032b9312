/*
 * Makes sure Spotify's genre seed list is cached in the app, fetching it once if it is missing,
 * then opens the category screen for the Spotify genre type. The background step returns false
 * only after a Retrofit error, in which case a login and a new fetcher are queued. onPostExecute
 * always stops the spinner and opens the screen only if seeds are now cached.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.SeedsGenres;

import retrofit.RetrofitError;

class SpotifyGenreFetcher extends AsyncTask<Void, Void, Boolean> {
    private Activity _a;

    SpotifyGenreFetcher(Activity a) {
        _a = a;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return _checkGenreSeeds();
    }

    @Override
    protected void onPostExecute(Boolean good) {
        BusySpin.stop();
        if(good && MonoApp.getSpotifyGenresSeeds() != null) {
            Intent intent = new Intent(_a, MonoCategoryActivity.class);
            intent.putExtra("type", "Spotify: Genre");
            _a.startActivity(intent);
        }
    }

    private Boolean _checkGenreSeeds() {
        List<String> genres = MonoApp.getSpotifyGenresSeeds();
        if(genres == null) {
            // fetch the genre seeds once and cache them in the app
            try{
                SpotifyService service = MonoApp.spotifyApi.getService();
                Map<String, Object> params = new HashMap<>();
                params.put("offset", 0);
                params.put("limit", 50);

                SeedsGenres seeds = service.getSeedsGenres();
                if (seeds != null) {
                    // A null response leaves the cache unset, so onPostExecute opens nothing.
                    MonoApp.setSpotifyGenresSeeds(seeds.genres);
                }
            }
            catch (RetrofitError e) {
                MonoApp.spotifyLoginAndExecute(_a, new SpotifyUtils.StartSpotifyGenreFetcher(_a));
                return false;
            }
        }
        // This is also true when the seeds were already cached and no request was made.
        return true;
    }
}

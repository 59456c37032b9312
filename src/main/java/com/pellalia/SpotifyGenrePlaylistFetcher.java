/*
 * Builds a playlist of up to 50 Spotify recommendations seeded by one genre on a background
 * thread, and opens it on the UI thread. The constructor names the playlist after the genre, and
 * _getList changes its type to "Spotify: " plus the genre before requesting recommendations,
 * adding each track through _addTrack. A Retrofit error queues a login and a new fetcher, and any
 * other exception shows an error toast. Both stop the spinner, as does an empty result, which also
 * shows a toast.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Recommendations;

import retrofit.RetrofitError;

class SpotifyGenrePlaylistFetcher extends AsyncTask<Void, Void, Boolean> {
    private Activity _activity;
    private MonoPlaylist _playlist;
    private String _type;

    SpotifyGenrePlaylistFetcher(Activity a, String type) {
        _activity = a;
        _type = type;
        // The title and type start as the bare genre; _getList adds the prefix to the type later.
        _playlist = new MonoPlaylist(null, _type, "", "Spotify", "", "0", "", _type, null);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return _getList();
    }

    @Override
    protected void onPostExecute(Boolean good) {
        // There are three outcomes: a failed fetch only stops the spinner, an empty playlist stops
        // it and shows a toast, and otherwise the playlist opens.
        if (!good) {
            BusySpin.stop();
        } else if(_playlist.length() == 0) {
            BusySpin.stop();
            MonoContext.toastThis(_activity, "No tracks Found\non Spotify", Toast.LENGTH_SHORT);
        } else {
            MonoApp.startMonoPlaylistActivity(_playlist);
        }
    }

    /**
     * Skips null tracks and tracks whose first artist is null, and uses the first album image for
     * every image slot. An empty artist list throws here, which ends the fetch through the generic
     * catch in _getList.
     */
    private void _addTrack(kaaes.spotify.webapi.android.models.Track t, int index) {
        if(t != null) {
            ArtistSimple a = t.artists.get(0);
            if (a != null) {
                String imageURL = null;
                AlbumSimple album = t.album;
                if (album != null) {
                    List<Image> images = album.images;
                    if (images != null && images.size() > 0) {
                        Image image = images.get(0);
                        if (image != null) {
                            imageURL = image.url;
                        }
                    }
                }
                // index is the position in the response, so the playlist keeps the recommendation
                // order.
                Track track = new Track(a.name, null, t.name, null, null, 0, index, null, imageURL, imageURL, imageURL, imageURL, null, null, 0);
                _playlist.getTracks().add(track);
            }
        }
    }

    private Boolean _getList() {
        SpotifyService service = MonoApp.spotifyApi.getService();
        Map<String, Object> params = new HashMap<>();
        params.put("offset", 0);
        params.put("limit", 50);
        // For example, genre "jazz" gives the list type "Spotify: jazz".
        String type = "Spotify: " + _type;
        _playlist.setListType(type);
        try{
            // recommendations seeded by the genre
            Map<String, Object> options = new HashMap<>();
            // The single genre string is the only seed, and limit caps the response at 50 tracks.
            options.put("seed_genres", _type);
            options.put("limit", 50);
            Recommendations pager = service.getRecommendations(options);
            List<kaaes.spotify.webapi.android.models.Track> tracks = pager.tracks;
            if(tracks != null) {
                for (int i = 0; i < tracks.size(); ++i) {
                    kaaes.spotify.webapi.android.models.Track t = tracks.get(i);
                    _addTrack(t, i);
                }
            }
        }
        catch (RetrofitError e) {
            // Queues a login followed by a fresh fetcher for the same genre.
            MonoApp.spotifyLoginAndExecute(_activity, new SpotifyUtils.StartSpotifyGenrePlaylistFetcher(_activity, _type));
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Tracks added before the exception are not shown, because the result is false.
            MonoContext.toastThis(MonoApp.getApp(), "Error Fetching\nSpotify Genre Playlist", Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
}

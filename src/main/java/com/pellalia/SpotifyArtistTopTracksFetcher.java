/*
 * Builds a playlist of an artist's Spotify top tracks on a background thread and opens it on the
 * UI thread. The artist ID is found first, by searching artists and taking the first result whose
 * name equals the given name ignoring case; that ID's top tracks for the US market then become
 * Track entries in the playlist made in the constructor. On a Retrofit error it queues a login
 * plus a new fetcher and sets _spotifyError, so that no "not found" toast is shown. onPostExecute
 * stops the busy spinner in every case.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.ArtistsPager;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Tracks;

import retrofit.RetrofitError;

class SpotifyArtistTopTracksFetcher extends AsyncTask<Void, Void, Boolean> {
    private Activity _activity;
    private MonoPlaylist _playlist;
    private String _artist;
    /**
     * Set on the background thread when a request fails, and read in onPostExecute to hold back
     * the no-tracks toast.
     */
    private boolean _spotifyError = false;

    SpotifyArtistTopTracksFetcher(Activity a, String artist) {
        _activity = a;
        _artist = artist;
        // The title and the list type are the same string, for example "Foo - Spotify Top 10
        // Tracks".
        String title = artist + " - Spotify Top 10 Tracks";
        String type = title;
        _playlist = new MonoPlaylist(null, title, "", "Spotify", "", "0", "", type, null);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return _getList();
    }

    @Override
    protected void onPostExecute(Boolean spinOn) {
        // The playlist opens only when the fetch returned true and added at least one track;
        // otherwise a toast is shown, unless a login retry is under way.
        if(spinOn && _playlist.length() > 0) {
            MonoApp.startMonoPlaylistActivity(_playlist);
        }
        else if(!_spotifyError) {
            MonoContext.toastThis("Spotify: No tracks found for '" + _artist + "'");
        }
        BusySpin.stop();
    }

    private Boolean _getList() {
        SpotifyService service = MonoApp.spotifyApi.getService();
        Map<String, Object> params = new HashMap<>();
        params.put("offset", 0);
        params.put("limit", 50);
        try{
            String artistID = _getArtistIDv2();
            // With no exact name match there is nothing to fetch, so the result is false.
            if(artistID == null || artistID.length() <= 0) {
                return false;
            }
            // Top tracks for the found ID in the US market.
            Tracks pager = service.getArtistTopTrack(artistID, "US");
            if(pager != null && pager.tracks != null) {
                if(pager.tracks.size() > 0) {
                    for(int i = 0; i < pager.tracks.size(); ++i) {
                        kaaes.spotify.webapi.android.models.Track t = pager.tracks.get(i);
                        if(t != null) {
                            // Only the first listed artist's name goes into the Track.
                            ArtistSimple a = t.artists.get(0);
                            if (a != null) {
                                String imageURL = null;
                                AlbumSimple album = t.album;
                                if (album != null) {
                                    List<Image> images = album.images;
                                    if (images != null && images.size() > 0) {
                                        // The first album image's URL fills all four image slots
                                        // of the Track.
                                        Image image = images.get(0);
                                        if (image != null) {
                                            imageURL = image.url;
                                        }
                                    }
                                }
                                // i is the track's index in the response, so the playlist keeps
                                // the API's order.
                                Track track = new Track(a.name, null, t.name, null, null, 0, i, null, imageURL, imageURL, imageURL, imageURL, null, null, 0);
                                _playlist.getTracks().add(track);
                            }
                        }
                    }
                }
            }
        }

        catch(RetrofitError e) {
            _spotifyError = true;
            // Queues a new fetcher to run after logging in again; this run opens nothing.
            MonoApp.spotifyLoginAndExecute(_activity, new SpotifyUtils.StartArtistTopTrackFetcher(_activity, _artist));
            return false;
        }

        catch (Exception e) {
        }
        // This is also reached after a non-Retrofit exception, so onPostExecute decides from the
        // track count.
        return true;
    }

    private String _getArtistIDv2() {
        // With no app keys loaded, no search is made and null is returned.
        if(MonoApp.monoKeys == null) {
            return null;
        }
        String id = null;
        SpotifyService service = MonoApp.spotifyApi.getService();
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("offset", 0);
        searchParams.put("limit", 50);
        try {
            ArtistsPager artists = service.searchArtists(_artist, searchParams);
            if (artists != null && artists.artists.items != null) {
                for (int i = 0; i < artists.artists.items.size(); ++i) {
                    kaaes.spotify.webapi.android.models.Artist a = artists.artists.items.get(i);
                    // The match is exact apart from case: "foo" matches "Foo" but not "Foo Band".
                    if (_artist.equalsIgnoreCase(a.name)) {
                        id = a.id;
                        break;
                    }
                }
            }
        }

        catch (RetrofitError e) {
            _spotifyError = true;
            // Queues a login followed by a fresh top-tracks fetcher, and returns the null id.
            MonoApp.spotifyLoginAndExecute(_activity, new SpotifyUtils.StartArtistTopTrackFetcher(_activity, _artist));
        }

        catch (IndexOutOfBoundsException e) {
            e.getMessage();
        }
        return id;
    }
}

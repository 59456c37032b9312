/*
 * Fetches up to 50 Spotify tracks, from a track search or from one playlist, into a MonoPlaylist
 * and opens it. The constructor creates the empty playlist. doInBackground fills its track list
 * through _addTrack and sets its list type. onPostExecute then opens the playlist activity, or
 * stops the spinner with a toast when nothing was found. _type carries either the "Spotify Track
 * Search:" prefix plus query text, or a playlist key. _resolved says whether that key is already
 * an owner:playlist pair or must be looked up in MonoApp.spotifyTopListsCharts. Request errors
 * queue a fresh fetcher with the same arguments through MonoApp.spotifyLoginAndExecute.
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
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.TracksPager;

import retrofit.RetrofitError;

class SpotifyTrackFetcher extends AsyncTask<Void, Void, Boolean>
{

  // Internals

  private Activity _activity; // Your parent Activity
  private String _type;
  /**
   * True when _type is already an owner:playlist pair; false when _type is a name looked up in
   * MonoApp.spotifyTopListsCharts. It also decides how the list is titled.
   */
  private Boolean _resolved;
  private MonoPlaylist _playlist;

  SpotifyTrackFetcher(Activity activity, String type, Boolean resolved) {
    _activity   = activity;
    _type = type;
    _resolved = resolved;
    // Placeholder that _getList fills; its list type is replaced once the source is known.
    _playlist = new MonoPlaylist(null, type, "", "Spotify", "", "0", "", type, null);
  }

  @Override
  protected Boolean doInBackground(Void... params)
  {
    return _getList();
  }

  @Override
  protected void onPostExecute(final Boolean status)
  {
    // A false status means a request error or a key that did not split into two parts; tracks
    // added before that are dropped.
    if (!status) {
      BusySpin.stop();
    }
    else
    if (_playlist.length() == 0) {
      BusySpin.stop();
      MonoContext.toastThis(_activity, "No tracks Found\non Spotify", 0);
    }
    else {
      MonoApp.startMonoPlaylistActivity(_playlist);
    }
  }

  /**
   * Converts one API track and appends it. pos is the item's index in the response, not the count
   * already added, so if item 1 is null the added tracks get positions 0 and 2. Only the first
   * artist is used, and the first album image URL, or null, fills all four artwork slots.
   */
  private void _addTrack(kaaes.spotify.webapi.android.models.Track spotifyTrack, int pos) {
      if (spotifyTrack != null) {
        String art = null;
        ArtistSimple aSimple = spotifyTrack.artists.get(0);

        if (aSimple != null) {
          String     title = spotifyTrack.name;
          AlbumSimple album = spotifyTrack.album;

          if (album != null) {
            List<Image> images = album.images;

            if (images != null) {
              if (images.size() > 0) {
                Image image = images.get(0);

                if (image != null) {
                  art = image.url;
                }
              }
            }
          }

          com.pellalia.Track monoTrack = new com.pellalia.Track(aSimple.name
                                                      , null
                                                      , title
                                                      , null
                                                      , null
                                                      , 0
                                                      , pos
                                                      , null
                                                      , art
                                                      , art
                                                      , art
                                                      , art
                                                      , null
                                                      , null
                                                      , 0);
          _playlist.getTracks().add(monoTrack);
        }
      }
  }

  private Boolean _getList()
  {
    SpotifyService spotify = MonoApp.spotifyApi.getService();
    Map<String, Object> options = new HashMap<String, Object>();
    // Only the first page of 50 results is requested.
    options.put(SpotifyService.OFFSET, 0);
    options.put(SpotifyService.LIMIT, 50);

    // The prefix "Spotify Track Search:" is 21 characters, so "Spotify Track Search:abba" searches
    // for "abba" and titles the list "Spotify Track Search: abba", with a space added.
    if ((_type.length() >= 21) && _type.substring(0, 21).equals("Spotify Track Search:")) {
      try {
        String searchText = _type.substring(21);
        _playlist.setListType("Spotify Track Search: " + searchText);
        TracksPager tracksPager = spotify.searchTracks(searchText, options);

        if (tracksPager != null) {
          Pager<kaaes.spotify.webapi.android.models.Track> pager = tracksPager.tracks;
          List<kaaes.spotify.webapi.android.models.Track> tracks = pager.items;

          if (tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
              kaaes.spotify.webapi.android.models.Track spotifyTrack = tracks.get(i);

              _addTrack(spotifyTrack, i);
            }
          }
        }

      }
      catch (RetrofitError error) {
        MonoApp.spotifyLoginAndExecute(_activity, new SpotifyUtils.StartSpotifyTrackFetcher(_activity
                                                                                    ,_type
                                                                                    ,_resolved));
        return false;
      }
    }
    else {
      try {
        String idx[];

        // A resolved key such as "owner:pid" is split directly; otherwise _type names a chart
        // whose stored value is split the same way.
        if (_resolved) {
          idx = _type.split(":");
        }
        else {
          idx = MonoApp.spotifyTopListsCharts.get(_type).split(":");
        }

        // Anything but exactly two parts, such as a value with an extra colon, fails the task
        // without a request.
        if (idx == null || idx.length != 2) {
          return false;
        }

        try {
          Playlist playlist = spotify.getPlaylist(idx[0], idx[1], options);
          Pager<PlaylistTrack> tracksPager = playlist.tracks;

          if (tracksPager != null) {
            for (int i = 0; i < tracksPager.items.size(); i++) {
              PlaylistTrack ps = tracksPager.items.get(i);

              if (ps != null) {
                kaaes.spotify.webapi.android.models.Track spotifyTrack = ps.track;

                if (spotifyTrack != null) {
                  _addTrack(spotifyTrack, i);
                }
              }
            }
          }

          // Resolved playlists are titled "Spotify: " plus the fetched playlist name; chart
          // playlists keep the chart key as their title.
          if (_resolved) {
            String type = "Spotify: " + playlist.name;
            _playlist.setListType(type);
          }
          else {
            _playlist.setListType(_type);
          }
        }
        catch (RetrofitError error) {
          MonoApp.spotifyLoginAndExecute(_activity, new SpotifyUtils.StartSpotifyTrackFetcher(_activity
                                                                                     , _type
                                                                                     , _resolved));
          return false;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return true;
  }

}

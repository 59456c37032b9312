/*
 * Loads one page of up to 50 Spotify playlists in the background and turns each into a
 * MonoPlaylist. doInBackground calls _getList, which picks the Web API call from _type and fills
 * _playlists. It returns false on a request error or an out-of-range index. onPostExecute then
 * gives the list to the listener or, when there is none, opens MonoPlaylistListActivity. On a
 * RetrofitError the task hands MonoApp.spotifyLoginAndExecute a runnable that builds a fresh
 * fetcher with the same arguments. The list is filled on the background thread and read only in
 * onPostExecute, which AsyncTask runs after doInBackground returns.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;

import retrofit.RetrofitError;

class SpotifyPlaylistFetcher extends AsyncTask<Void, Void, Boolean>
{

  // Internals

  private Activity _a; // Your parent Activity
  /**
   * _type picks the request: "my", "user", "category" or "search"; any other value leaves the list
   * empty and still reports success. _id is the user id, category id or query text and is not read
   * for "my"; _name is only forwarded as the "title" extra.
   */
  private String _type, _id, _name;
  /**
   * Zero-based page index; each page spans 50 results.
   */
  private int _page;
  /**
   * May be null; when null, onPostExecute opens the list activity itself instead of calling back.
   */
  private SpotifyPlaylistFetcherListener _listener;
  /**
   * Collects the converted results; it starts empty and only _getList appends to it.
   */
  private ArrayList<MonoPlaylist> _playlists;

  SpotifyPlaylistFetcher(Activity  activity
                              , String      type
                              , String      id
                              , String      name
                              , int         page
                              , SpotifyPlaylistFetcherListener l)
  {
    _a   = activity;
    _type = type;
    _id   = id;
    _name = name;
    _page = page;
    _listener = l;
    _playlists = new ArrayList<>();
  }

  @Override
  protected Boolean doInBackground(Void... params)
  {
    return _getList();
  }

  @Override
  protected void onPostExecute(final Boolean status)
  {
    _a.runOnUiThread(new Runnable() {
      public void run() {
        // A false status (request error or index error) only stops the spinner; a retry, if any,
        // comes from the runnable queued in _getList.
        if (status) {
          if (_listener != null) {
            _listener.spotifyPlaylistFetched(_playlists);
          }
          else {
            // Without a listener, an empty result gives a toast instead of an empty screen. The
            // list travels through the static MonoApp.cacheListPlaylists field, which is set
            // before startActivity. The intent only carries type, id and the name under the
            // "title" key.
            if (_playlists.size() > 0) {
              Intent intent = new Intent(_a, MonoPlaylistListActivity.class);
              intent.putExtra("type",   _type);
              intent.putExtra("id",     _id);
              intent.putExtra("title",  _name);
              MonoApp.cacheListPlaylists = _playlists;
              _a.startActivity(intent);
            }
            else {
              MonoContext.toastThis(_a, "No Spotify Playlists Found", 0);
              BusySpin.stop();
            }
          }
        }
        else {
          BusySpin.stop();
        }
      }
    });
  }

  private Boolean _getList()
  {
    SpotifyService spotify = MonoApp.spotifyApi.getService();
    Map<String, Object> options = new HashMap<String, Object>();
    // Offset is page times 50, so page 2 asks for offset 100 and covers results 100 to 149.
    options.put(SpotifyService.OFFSET, _page * 50);
    options.put(SpotifyService.LIMIT, 50);

    try {
      if (_type.equals("my")) {
        Pager<PlaylistSimple> myPlaylists = spotify.getMyPlaylists(options);
        List<PlaylistSimple>  items = myPlaylists.items;

        for (int i = 0; i < items.size(); i++) {
          PlaylistSimple ps = items.get(i);

          if (ps != null && ps.images.size() > 0) {
            // A playlist with an empty image list is skipped, as in category and search results.
            MonoPlaylist p = new MonoPlaylist("spotify"
                                                   , ps.owner.id
                                                   , ps.id
                                                   , ps.name
                                                   , ps.images.get(0).url);
            _playlists.add(p);
          }
        }
      }
      else if (_type.equals("user")) {
        // For "user", _id is the owner whose playlists are listed; a null pager gives an empty but
        // successful result.
        Pager<PlaylistSimple> userPlaylists = spotify.getPlaylists(_id, options);

        if (userPlaylists != null) {
          List<PlaylistSimple> items = userPlaylists.items;

          for (int i = 0; i < items.size(); i++) {
            PlaylistSimple ps = items.get(i);

            if (ps != null && ps.images.size() > 0) {
              MonoPlaylist p = new MonoPlaylist("spotify"
                                                     , ps.owner.id
                                                     , ps.id
                                                     , ps.name
                                                     , ps.images.get(0).url);
              _playlists.add(p);
            }
          }
        }
      }
      else if (_type.equals("category")) {
        // Category and search responses wrap the pager in a playlists field, which is checked for
        // null before its items are read.
        Pager<PlaylistSimple> categoryPlaylists = spotify.getPlaylistsForCategory(_id, options).playlists;

        if (categoryPlaylists != null) {
          List<PlaylistSimple> items = categoryPlaylists.items;

          for (int i = 0; i < items.size(); i++) {
            PlaylistSimple ps = items.get(i);
            String url = "";

            if (ps != null) {
              if (ps.images.size() > 0) {
                url = ps.images.get(0).url;

                MonoPlaylist p = new MonoPlaylist("spotify"
                                                       , ps.owner.id
                                                       , ps.id
                                                       , ps.name
                                                       , url);
                _playlists.add(p);
              }
            }
          }
        }
      }
      else if (_type.equals("search")) {
        Pager<PlaylistSimple> categoryPlaylists = spotify.searchPlaylists(_id, options).playlists;

        if (categoryPlaylists != null) {
          List<PlaylistSimple> items = categoryPlaylists.items;

          for (int i = 0; i < items.size(); i++) {
            PlaylistSimple ps = items.get(i);
            String url = "";

            if (ps != null) {
              if (ps.images.size() > 0) {
                url = ps.images.get(0).url;

                MonoPlaylist p = new MonoPlaylist("spotify"
                        , ps.owner.id
                        , ps.id
                        , ps.name
                        , url);
                _playlists.add(p);
              }
            }
          }
        }
      }

    }
    catch (RetrofitError error) {
      // The replacement runnable repeats this exact request, page included, while this attempt
      // reports false so onPostExecute only stops the spinner.
      MonoApp.spotifyLoginAndExecute(_a, new SpotifyUtils.StartSpotifyPlaylistFetcher(_a
                                                                               ,_type
                                                                               ,_id
                                                                               ,_name
                                                                               ,_page
                                                                               ,_listener));
      return false;
    }
    catch (IndexOutOfBoundsException e) {
      // Any IndexOutOfBoundsException during the fetch ends the run with a toast against the
      // application context and a false result; playlists already added stay in the list but are
      // not delivered.
      MonoContext.toastThis(MonoApp.getApp(), "That's the end", 0);
      return false;
    }

    return true;
  }

}

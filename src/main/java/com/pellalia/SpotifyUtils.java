/*
 * Holds Runnables that each capture the arguments of one Spotify fetch task. When run, each starts
 * a new task with those arguments on AsyncTask.THREAD_POOL_EXECUTOR, so several fetches can run in
 * parallel. The fetchers in this document pass these Runnables to MonoApp.spotifyLoginAndExecute
 * after a RetrofitError, so the same request can be issued again. A new task object is built on
 * every run because an AsyncTask instance can be executed only once.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;

public class SpotifyUtils
{
  static class StartSpotifyTrackFetcher implements Runnable
  {
    private Activity _a;
    private String _type;
    private boolean _resolved;

    StartSpotifyTrackFetcher(Activity a, String type, boolean resolved) {
      _a = a;
      _type = type;
      _resolved = resolved;
    }

    /**
     * The same runnable can be run more than once; each run builds a separate task from the stored
     * type and flag.
     */
    @Override
    public void run() {
      (new SpotifyTrackFetcher(_a, _type, _resolved)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  static class StartSpotifyGenrePlaylistFetcher implements Runnable
  {
    private Activity _a;
    private String _type;

    StartSpotifyGenrePlaylistFetcher(Activity a, String type) {
      _a = a;
      _type = type;
    }

    @Override
    public void run() {
      (new SpotifyGenrePlaylistFetcher(_a, _type)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  static class StartSpotifyCategoryFetcher implements Runnable
  {
    private Activity _a;
    int _page;
    SpotifyCategoryFetcherListener _l;

    StartSpotifyCategoryFetcher(Activity a, int page, SpotifyCategoryFetcherListener l) {
      _a = a;
      _page = page;
      _l = l;
    }

    @Override
    public void run() {
      (new SpotifyCategoryFetcher(_a, _page, _l)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  static class StartArtistTopTrackFetcher implements Runnable
  {
    private Activity _a;
    String _artist;

    StartArtistTopTrackFetcher(Activity a, String artist) {
      _a = a;
      _artist = artist;
    }

    @Override
    public void run() {
      (new SpotifyArtistTopTracksFetcher(_a, _artist)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  static class StartSpotifyPlaylistFetcher implements Runnable
  {
    private Activity _a;
    String _type, _id, _name;
    int _page;
    SpotifyPlaylistFetcherListener _listener;

    /**
     * Stores every argument, page and listener included, so a repeated playlist fetch returns the
     * same page to the same receiver.
     */
    StartSpotifyPlaylistFetcher(Activity a
                                , String type
                                , String id
                                , String name
                                , int page
                                , SpotifyPlaylistFetcherListener listener) {
      _a = a;
      _type = type;
      _id = id;
      _name = name;
      _page = page;
      _listener = listener;
    }

    @Override
    public void run() {
      (new SpotifyPlaylistFetcher(_a, _type, _id, _name, _page, _listener)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  static class StartSpotifyFollowedArtistsFetcher implements Runnable
  {
    private Activity _a;
    int _page;
    SpotifyFollowedArtistsFetcherListener _listener;

    StartSpotifyFollowedArtistsFetcher(Activity a, int page, SpotifyFollowedArtistsFetcherListener listener) {
      _a = a;
      _page = page;
      _listener = listener;
    }

    @Override
    public void run() {
      (new SpotifyFollowedArtistsFetcher(_a, _page, _listener)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  static class StartSpotifyGenreFetcher implements Runnable
  {
    private Activity _a;

    StartSpotifyGenreFetcher(Activity a) {
      _a = a;
    }

    @Override
    public void run() {
      // Only this starter shows the busy spinner itself before launching its task; the others
      // leave the spinner as it is.
      BusySpin.start(_a);
      (new SpotifyGenreFetcher(_a)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

}

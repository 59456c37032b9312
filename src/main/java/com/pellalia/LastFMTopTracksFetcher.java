/*
 * Builds one Last.fm request from the playlist's list type, reads the returned tracks into that
 * playlist in the background, and on the UI thread opens the playlist screen or shows a toast. The
 * list type picks the method: the artist top-tracks type uses the MBID or the tidied name, a
 * "Last.fm Search:" prefix becomes a tag search, and anything else is looked up in the shared
 * _chartmap. The type is then rewritten into a display label. When the reply lacks the expected
 * object, _getList calls itself once as an artist-name top-tracks lookup.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LastFMTopTracksFetcher extends AsyncTask < Void, Void, Boolean > {
  public static final String ARTISTTOPTRACKS = "Last.fm Artist's Top Tracks";
  private static Map < String, String > _chartmap;   // chart type to Last.fm method query
  
  /**
   * Cleared before the single retry, so _getList recurses at most once per task.
   */
  private Boolean tryAgain = true;
  
  private MonoPlaylist _playlist;

  private String _artist;
  private Activity _activity;

  LastFMTopTracksFetcher ( Activity activity, String type, Map < String, String > chartmap, String mbid, String artist ) {
    super();
    _activity = activity;
    _artist = MonoApp.artistTidyName(artist);
    
    // The type argument is stored as the list type that _getList dispatches on.
    _playlist = new MonoPlaylist ( null, type, "", "Last.fm", "", "0", "", type, _artist );
    _playlist.setArtistMBID(mbid);
    // The map is static, so each new fetcher replaces it for every instance.
    _chartmap = chartmap;
  } // LastFMTopTracksFetcher ( Activity activity, String type, Map < String, String > chartmap, String mbid, String artist )

  @Override
  protected Boolean doInBackground ( Void... x ) {
    return _getList ();
  } // doInBackground

  @Override
  protected void onPostExecute( final Boolean status  ) {
    // A successful fetch that yields no tracks still shows the not-found toast.
    if ( status && _playlist.length() != 0 ) {
      MonoApp.startMonoPlaylistActivity ( _playlist );
    }
    else {
      MonoContext.toastThis ( _activity, "No Tracks Found\non Last.fm", 0 );
      BusySpin.stop();
    }
  } // onPostExecute ( final Boolean status ) 

  /**
   * Returns false on missing keys, on a missing chart object after the retry, or on a missing
   * track array, and true otherwise.
   */
  private Boolean _getList ( ) {
    Boolean result = false;
 
    // Without keys there is no api_key to send, so report failure.
    if ( MonoApp.monoKeys == null ) return result;

    String u = "http://ws.audioscrobbler.com/2.0/?format=json&method=";
    String s, type = _playlist.getListType();
    if ( type.equals(ARTISTTOPTRACKS) ) {
      String mbid = _playlist.getArtistMBID();
      // An empty MBID is treated like a missing one, and the name is sent instead.
      if ( mbid == null || mbid.isEmpty() )
        try {
          s = URLEncoder.encode ( _artist, "UTF-8" );
          u += "artist.gettoptracks&artist=" + s;
        }
        catch ( UnsupportedEncodingException uee ) {}
      else
        u += "artist.gettoptracks&mbid=" + mbid;
      // Only the playlist label changes; the local type still selects "toptracks" below.
      _playlist.setListType(_artist + " - Last.fm Top Tracks");
    }
    else 
      if ( type.length() >= 15 && type.substring(0,15).equals("Last.fm Search:") ) {
        // Example: "Last.fm Search:rock" gives the tag "rock". A space after the colon stays in
        // the tag, while the label always adds one space after the colon.
        String txt = type.substring(15);
        // The tag is URL-encoded, like the artist name above.
        try {
          u += "tag.gettoptracks&tag=" + URLEncoder.encode ( txt, "UTF-8" );
        }
        catch ( UnsupportedEncodingException uee ) {}
        _playlist.setListType("Last.fm Search: " + txt);
      }
      else {
        // "Last.fm: Top Tracks" already carries the prefix; other types get "Last.fm: " in front
        // for display, while the map lookup still uses the original type.
        if ( ! type.equals("Last.fm: Top Tracks"))
          _playlist.setListType("Last.fm: " + type);
        u += _chartmap.get(type);
      }

    u += "&api_key=" + MonoApp.monoKeys.audioscrobbler;
    String chartListing = MonoContext.getJSON ( u );

    try { 
      JSONObject jobj = new JSONObject ( chartListing );
      if ( jobj == null || (Object) jobj instanceof String )
        return result;
      else {
        JSONObject chart = null;
        // Artist top-tracks replies wrap the list in "toptracks", and chart and tag replies wrap
        // it in "tracks"; the local type read at the start decides, not the rewritten label.
        if ( type.equals(ARTISTTOPTRACKS) )
          chart = MonoApp.getJSONObject ( jobj, "toptracks" );
        else
          chart = MonoApp.getJSONObject ( jobj, "tracks" );

        // Retry once, dropping the MBID and switching to an artist-name top-tracks lookup, even
        // for chart and tag types. The flag stops further recursion, and the retry re-reads the
        // list type.
        if ( chart == null ) {
          if ( tryAgain ) {
            tryAgain = false;
            _playlist.setArtistMBID(null);
            _playlist.setListType(ARTISTTOPTRACKS);
            // Nothing has been added to the playlist at this point, so the retry starts from an
            // empty list, and its result becomes this call's result.
            return _getList ();
          }
          return result;
        }

        // A missing "track" array means failure, without a retry.
        JSONArray tracks = MonoApp.getJSONArray ( chart, "track" );
        if ( tracks == null )
          return result;
        // i walks the response and pos counts the tracks added; every entry is added, so the two
        // stay equal.
        int i = 0, pos = 0;
        while ( i < tracks.length() ) {
          JSONObject ob = tracks.getJSONObject(i);
          JSONObject artistOb = MonoApp.getJSONObject ( ob, "artist" );
          JSONArray images = MonoApp.getJSONArray ( ob, "image" );

          int len = 0;
          String slen = MonoApp.getJSONString ( ob, "duration" );
          if ( slen != null && ! slen.isEmpty() ) {
            // Duration arrives in seconds and is stored in milliseconds, so "215" becomes 215000.
            len = 1000 * Integer.parseInt ( slen );
          }

          String playcount = MonoApp.getJSONString ( ob, "playcount" );
          String listeners = MonoApp.getJSONString ( ob, "listeners" );

          String cover = null, xl = null, large = null, medium = null, small = null;

          // A known artist MBID applies to every track; otherwise each track's own artist MBID is
          // used.
          String mbid = _playlist.getArtistMBID();
          if ( mbid == null )
             mbid = MonoApp.getJSONString ( artistOb, "mbid" );
          String artist = MonoApp.getJSONString ( artistOb, "name" );
          String track = MonoApp.getJSONString ( ob, "name" );
          String t_mbid = MonoApp.getJSONString ( ob, "mbid" );
          // mbid is the artist's MusicBrainz id and t_mbid is the track's own.
          Track t = new Track ( artist, mbid, track, cover, cover, len, pos, t_mbid, xl, large, medium, small, null, null, 0 );
          // Positions are 0-based in response order.
          pos++;
          t.setPlayCount(playcount);
          t.setListeners(listeners);
          _playlist.getTracks().add(t);
          i++;
        } // while
      } // jobj NOT instanceof String
    }
    catch ( JSONException e ) { e.printStackTrace ( ); }

    // This line is also reached after a JSONException, so a parse error partway through the list
    // still reports success with the tracks read so far.
    result = true;
    return result;
  } // _getList

} // LastFMTopTracksFetcher

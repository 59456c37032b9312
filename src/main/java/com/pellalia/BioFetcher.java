/*
 * Builds a web search URL for an artist in the background, then opens MonoBioActivity on the UI
 * thread with the artist, the mbid string and that URL as extras. No network request is made here;
 * doInBackground only validates its input and encodes the query.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class BioFetcher extends AsyncTask<String, Void, Boolean>
{
    private Activity    _activity;
    private String      _artist;
    private String      _mbid;
    private String      _url;

    BioFetcher( Activity act, String artist, String mbids )
    {
        _activity = act;
        // The name is tidied once here, so the search query, the failure toast and the intent
        // extra all use the tidied form.
        _artist = MonoApp.artistTidyName( artist );
        _mbid = mbids;
    }

    @Override
    protected Boolean doInBackground( String... strings )
    {
        if( _artist == null || _artist.isEmpty() )
            return false;

        // The task reports failure when MonoApp.monoKeys is null, although the keys themselves are
        // not read here.
        if( MonoApp.monoKeys == null )
            return false;

        try
        {
            // URL-encoding makes the artist name query-safe; the fixed suffix is appended after
            // encoding.
            String artistEnc = URLEncoder.encode( _artist, "UTF-8" );
            _url = "https://www.google.com/search?q=";
            _url += artistEnc + " musical artist";
            return true;
        }
        catch( UnsupportedEncodingException e )
        {
            e.getMessage();
        }

        return false;
    }

    @Override
    protected void onPostExecute(final Boolean status)
    {
        if( !status )
        {
            MonoContext.toastThis("No bio found for " + _artist);
            BusySpin.stop();
            return;
        }

        if( _activity != null )
        {
            Intent intent = new Intent( _activity, MonoBioActivity.class );
            intent.putExtra( "artist", _artist );
            intent.putExtra( "mbid", _mbid );
            intent.putExtra( "url", _url );
            _activity.startActivity( intent );
        }
        else
        {
            MonoContext.toastThis( "Can't show Bio - Activity is Null" );
        }
    }
}

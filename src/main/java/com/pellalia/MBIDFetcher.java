/*
 * Looks up a MusicBrainz artist ID for a tidied artist name on a background thread and hands
 * whatever MusicBrainz.getArtistId returned to an optional listener on the UI thread. The Boolean
 * result is always false, and onPostExecute ignores it.
 */
package com.pellalia;

import android.os.AsyncTask;

class MBIDFetcher extends AsyncTask<Void, Void, Boolean>
    {
    private String _artist;
    private String _mbid;
    private MBIDListener _l;

    interface MBIDListener
        {
        void MBIDFetched(String mbid);
        }

    MBIDFetcher(String artist, MBIDListener l)
        {
        _l = l;
        _artist = MonoApp.artistTidyName(artist);
        _mbid = null;
        }

    @Override
    protected Boolean doInBackground(Void... params)
        {
        _mbid = MusicBrainz.getArtistId(_artist);
        Boolean ret = false;
        return ret;
        }

    @Override
    protected void onPostExecute(Boolean result)
        {
        if (_l != null)
            _l.MBIDFetched(_mbid);
        }
    }

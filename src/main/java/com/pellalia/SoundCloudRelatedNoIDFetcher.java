package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.List;

//****************************************************************************************************************************
//****************************************************************************************************************************	    		
// Class	SoundCloudRelatedNoIDFetcher
// 
// Fetches the SoundCloud tracks for a track, then searches for related tracks
//****************************************************************************************************************************
//****************************************************************************************************************************	    		
public class SoundCloudRelatedNoIDFetcher implements SoundCloudTrackFetcher.SoundCloudTrackFetcherListener
	{
	final Activity _a;
	final Track _t;
	
	SoundCloudRelatedNoIDFetcher(Activity a, Track t)
		{
		_a = a;
		_t = t;
		
		// Put first request in a thread
		new Thread()
			{
			public void run()
				{
				// The result comes back through soundCloudTrackFetchComplete, because this object
				// is passed as the listener.
				new SoundCloudTrackFetcher(_t, SoundCloudTrackFetcher.SCAction.NONE, SoundCloudRelatedNoIDFetcher.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}.start();
		}
		
	@Override
	public void soundCloudTrackFetchComplete(Track t, SoundCloudTrackFetcher.SCAction action)
		{
		List<SoundCloudTrack> scl = t.getSoundCloudTracks();
		
		if (scl != null && scl.size() > 0)
			{
			// Get related, but without a SoundCloud Id need to use search
			// Note that still use the id from SoundCloud
			// We use the 'top' time period
			SoundCloudTrack sct = scl.get(0);
			// The first SoundCloud track's id is passed as uid, alongside a text search of the
			// form "Artist - Title".
			Integer uid = sct.getID();
			String search = t.getArtist() + " - " + t.getTitle();
			
			new SoundCloudExploreListFetcher(_a, SoundCloudExploreListFetcher.SCSearchType.SCTRACK, uid, "top", null, search, t).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		else
			{
			// A null or empty track list ends here, with a toast and the busy spinner stopped.
			MonoContext.toastThis(_a, "No SoundCloud track found", Toast.LENGTH_SHORT);
			BusySpin.stop();
			}
		}
	}

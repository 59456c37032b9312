package com.pellalia;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//*********************************************************************************************************************
// Class to fetch the tracks reposted by a SoundCloud user into a SoundCloud playlist
//
//*********************************************************************************************************************
class SoundCloudRepostsFetcher extends AsyncTask<Void, Void, Boolean>
	{
	private String _user;
	private String _userid;
	private ArrayList<SoundCloudTrack> _tracks;
	private MonoSoundCloudPlaylistActivity _a;
	private MonoPlaylist _pl;
	
	// The pl is constructed here, so the activity only
	// needs to display it
	SoundCloudRepostsFetcher(MonoSoundCloudPlaylistActivity a, String user, String userid)
		{
		// The playlist is built here, so onPostExecute only has to hand it to the activity.
		_pl = new MonoPlaylist("SoundCloud");		
		
		String searchtype = "SoundCloud: Reposts of '" + user + "'";
		
		_pl.setListType(searchtype);
		_pl.setName(searchtype);
			
		_user = user;
		_userid = userid;
		_tracks = null;
		_a = a;
		}
		
	public ArrayList<SoundCloudTrack> getSoundCloudTracks()
		{
		return _tracks;
		}
			
	@Override
	protected Boolean doInBackground(Void... arg0)
		{
		_getSoundCloudTracks();
		return Boolean.valueOf(true);
		}
				
	@Override
	protected void onPostExecute(Boolean result)
		{			
		// Runs on the UI thread. The playlist is delivered even when no tracks were added.
		if (_a != null)
			_a.setLikes(_pl);
		}
		
	private void _getSoundCloudTracks() 
		{
		// Without keys no request is made, _tracks stays null and the playlist stays empty.
		if (MonoApp.monoKeys == null)
			return;
			
		_tracks = new ArrayList<SoundCloudTrack>();
		// Only one page is read: offset 0, limit 50.
		_getTracks(0, 50);
		}
		
	private boolean _getTracks(int offset, int wanted)
		{
		JSONObject jo;
		JSONArray ja;
		String surl;
		boolean tracksfound = false;
				
		jo = null;
		// For offset 0 and limit 50 the query ends "&offset=0&limit=50".
		surl = "https://api-v2.soundcloud.com/profile/soundcloud:users:" + _userid;
		surl += "?client_id=" + MonoApp.monoKeys.soundcloud;
		surl += "&offset=" + Integer.toString(offset);
		surl += "&limit=" + Integer.toString(wanted);
												
		String json = MonoContext.getJSON(surl);
				
		try
			{
			jo = new JSONObject(json);
					
			ja = MonoApp.getJSONArray(jo, "collection");
			
			// A response with no "collection" array adds nothing and returns false.
			if (ja == null)
				return false;
					
			addJSONTracksToPlaylist(ja, _pl, _user);
					
			// True whenever the response object has any field at all, whether or not any tracks
			// were added.
			if (jo.length() > 0)
				tracksfound = true;
			}
		catch (JSONException e) {e.printStackTrace();}
		
		return tracksfound;
		}
		
	private static void addJSONTracksToPlaylist(JSONArray ja, MonoPlaylist pl, String creator)
		{
		// Add the reposted tracks to the passed-in list
		// Cannot rely on all the data existing, they could be null
		// Only streamable tracks are added
		
		JSONObject jo;
		String surl;
		String title;
			
		for (int i = 0; i < ja.length(); i++)
	    {	
	    // Each item has its own try, so a bad item is skipped and the rest are still read.
	    try
	    	{
	    	jo = ja.getJSONObject(i);
	    	
	    	// Is this track a repost?
	    	if (jo == null) continue;
	    	
	    	surl = MonoApp.getJSONString(jo, "type");
	    		    	    	
	    	// Only entries of type "track-repost" are used. Other activity types are skipped.
	    	if (surl == null || !surl.equals("track-repost")) continue;
	    	
	    	JSONObject makejo = MonoApp.getJSONObject(jo, "track");
	    	
	    	if (makejo == null) continue;
	    		    	
	      // Make the track: name, artist etc. and also the playcount 
	    	// details and some of the sctrack details as well
	    	Track t = new Track();
				SoundCloudTrack sctrack = new SoundCloudTrack(t, null);
	    				
				// A missing (null) streamable flag is treated the same as false.
				sctrack.streamable = MonoApp.getJSONBoolean(makejo, "streamable");
			
				// Only process if the track is streamable
				if (sctrack.streamable == null || !sctrack.streamable) continue;
				
				// Set up the track - for each one we need track name, artist name
				title = MonoApp.getJSONString(makejo, "title");	    		
	    		t.setTitle(title);
	    		t.setArtistMbid(null);
	    		
	    		sctrack.track_id = MonoApp.getJSONInt(makejo, "id");
	    		sctrack.playcount = MonoApp.getJSONInt(makejo, "playback_count");
	    		// Some tracks have null playcount values, get around
	    		if (sctrack.playcount == null)
	    			sctrack.playcount = Integer.valueOf(0);
	    		sctrack.duration = MonoApp.getJSONInt(makejo, "duration");
	    		sctrack.user_id = MonoApp.getJSONInt(makejo, "user_id");
	    				
					sctrack.streamURL = MonoApp.getJSONString(makejo, "stream_url");
	    		sctrack.streamURL += "?client_id=" + MonoApp.monoKeys.soundcloud;
	    		sctrack.waveformURL = MonoApp.getJSONString(makejo, "waveform_url");
	    		sctrack.cloudURL = MonoApp.getJSONString(makejo, "permalink_url");
	    		// Artwork is preferred, and the user's avatar is used further down if there is no
	    		// artwork.
	    		sctrack.userURL = MonoApp.getJSONString(makejo, "artwork_url");
						
				sctrack.scTitle = title;
				sctrack.descFetched = false;
	    					    		
	    		// The user's name is in the 'user' object
	    		JSONObject uo = MonoApp.getJSONObject(makejo, "user");
	    					
	    		if (uo != null)
	    			{
	    			sctrack.scUser = MonoApp.getJSONString(uo, "username");
	    			// When the user object is present, its id replaces the track's user_id.
	    			sctrack.user_id = MonoApp.getJSONInt(uo, "id");
						sctrack.username = MonoApp.getJSONString(uo, "permalink");
	    					  				
						if (sctrack.userURL == null)
							// The track has no artwork, try and use the user's avatar
							sctrack.userURL = MonoApp.getJSONString(uo, "avatar_url");
	    			}
	    					
				// The artist is null if the track has no user object.
				t.setArtist(sctrack.scUser);
	    		
	    		// Set up the SoundCloud track
		  		t.setChosenSoundCloudTrack(sctrack);
		  		t.getSoundCloudTracks().add(sctrack);	    								      		
		    			    			
					t.setSource("SoundCloud");
					t.setPinState(Track.PINSTATE.SOUNDCLOUD); 
				
					// Do not have LargeImageURL as such for SoundCloud, set to UserURL
					t.setLargeImageURL(sctrack.userURL);
					t.setMediumImageURL(sctrack.userURL);
					t.setSmallImageURL(sctrack.userURL);
					// playcount was defaulted to 0 above, so it is never null here.
					t.setPlayCount(Long.toString(sctrack.playcount));
					// Length is in milliSeconds
					if (sctrack.duration != null)
						t.setLength(sctrack.duration);
		      						      			    	
		    	pl.addTrackAtEnd(t);
	    		    			    			    			
	      } catch (JSONException e) {}
	    }
		}
	}

/*
 * Runs a SoundCloud track search for one Track off the UI thread and attaches the streamable hits
 * to it. doInBackground builds a query from a shortened artist and title, turns each streamable
 * JSON result into a SoundCloudTrack, hands the list to the Track, and then re-points or refreshes
 * the Track's chosen SoundCloud track. onPostExecute runs on the UI thread after that: if a result
 * list exists it passes the Track and the action given at construction to the listener, and
 * otherwise it shows a toast and stops the busy spinner. _tracks is written in the background and
 * read in onPostExecute, and AsyncTask runs those two steps in that order.
 */
package com.pellalia;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Searches SoundCloud for tracks matching a Track and stores the streamable
// results on it, then tells the listener which action to take

class SoundCloudTrackFetcher extends AsyncTask<Void, Void, Boolean> {

    /**
     * Called on the UI thread once a search has produced a result list, which may be empty.
     */
    interface SoundCloudTrackFetcherListener 
    {
        public void soundCloudTrackFetchComplete(Track t, SCAction a);
    }
    
    /**
     * The fetcher never acts on this value; it returns it to the listener unchanged.
     */
    public enum SCAction {
        SHOWPLAYER,
        PLAYNEXT,
        NONE
    }

    private Track _track;
    private SCAction _action;
    /**
     * Stays null only when the search returns early because no API keys are loaded.
     */
    private ArrayList<SoundCloudTrack> _tracks;
    private SoundCloudTrackFetcherListener _l;
    
    SoundCloudTrackFetcher(Track t, SCAction action, SoundCloudTrackFetcherListener l)
    {
        _track = t;
        _tracks = null;
        _action = action;
        _l = l;
    }
 
    @Override
    protected Boolean doInBackground(Void... params) {
        // lookup all tracks in SoundCloud matching this one and store 'em
        _getSoundCloudTracks();
        // The Boolean result is not read; onPostExecute decides from _tracks.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean b) {
        // An empty result list still goes to the listener; only the early return for missing keys
        // reaches the toast branch.
        if (_tracks != null)
        {
        	if (_l != null)
        		_l.soundCloudTrackFetchComplete(_track, _action);
      	}
        else
        {
    		MonoContext.toastThis("No Tracks Found\non SoundCloud");
			BusySpin.stop();
        }
    }

    private String _cleanArtist()
    {
        // Keeps the text before the first " Featuring", so "Artist Featuring Guest" becomes
        // "Artist"; a name without it is kept whole.
        return _track.getArtist().split(" Featuring")[0];
    }
    
    private String _cleanTitle()
    {
        // split takes a regex, so the parenthesis is escaped: "Song (Live)" becomes "Song".
        return _track.getTitle().split(" \\(")[0];
    }
    
    private void _getSoundCloudTracks() {
    	if (MonoApp.monoKeys == null)
    		return;
    	_tracks = new ArrayList<SoundCloudTrack>();
    	// For example "A Featuring B" with "Song (Live)" gives the query "A Song", which
    	// Uri.encode then sends as "A%20Song".
    	String lookup = _cleanArtist() + " " + _cleanTitle();
    	// '>' is dropped and the rest is percent-encoded for the query.
    	lookup = lookup.replaceAll(">", "");
    	lookup = Uri.encode(lookup);
    	String url = "https://api.soundcloud.com/tracks.json?client_id=" + MonoApp.monoKeys.soundcloud;
    	// The search asks for at most 25 tracks.
    	url += "&q=" + lookup + "&filter=all&limit=25";
    	String u = MonoContext.getJSON(url);
    	try {
    		JSONArray jArray = new JSONArray(u);
    		for (int idx = 0; idx < jArray.length(); ++idx)
    		{
            	JSONObject track_json_object = (JSONObject)jArray.get(idx);
            	if (track_json_object != null)
            	{
            		// A null id leaves track_id at 0 until the JSON id is copied in below.
            		SoundCloudTrack t = new SoundCloudTrack(_track, null);
                	t.streamable = MonoApp.getJSONBoolean(track_json_object, "streamable");
                	// Results that are not streamable, or that lack the flag, are skipped and
                	// never reach the list.
                	if (t.streamable != null && t.streamable)
                	{
    	            	t.track_id = MonoApp.getJSONInt(track_json_object, "id");
    	                t.playcount = MonoApp.getJSONInt(track_json_object, "playback_count");
    	                // A missing playback count is stored as 1.
    	                if (t.playcount == null)
    	                	t.playcount = 1;
    	                t.duration = MonoApp.getJSONInt(track_json_object, "duration");
    	                t.user_id = MonoApp.getJSONInt(track_json_object, "user_id");
    	                t.streamURL = MonoApp.getJSONString(track_json_object, "stream_url");
    	                // The client id is appended only when a stream URL came back, so a missing
    	                // URL stays null or empty.
    	                if (t.streamURL != null && !t.streamURL.isEmpty())
    	                	t.streamURL += "?client_id=" + MonoApp.monoKeys.soundcloud;
    	                t.waveformURL = MonoApp.getJSONString(track_json_object, "waveform_url");
    	                t.cloudURL = MonoApp.getJSONString(track_json_object, "permalink_url");
    	                // userURL holds the track's artwork URL.
    	                t.userURL = MonoApp.getJSONString(track_json_object, "artwork_url");
    	                t.scTitle = MonoApp.getJSONString(track_json_object, "title");
    	                t.description = MonoApp.getJSONString(track_json_object, "description");
    	                JSONObject t_user = MonoApp.getJSONObject(track_json_object, "user");
    	                if (t_user != null)
    	                {
    	                	t.scUser = MonoApp.getJSONString(t_user, "username");
    	                	t.username = MonoApp.getJSONString(t_user, "permalink");
    	                }
    	                // add this SC track to our list
     	                _tracks.add(t);
                	} 
                	
            	}          		
    		}
    	}
    	catch (JSONException e) { e.printStackTrace(); }
    	// The Track gets the same list here and again at the end, after the chosen-track step.
    	_track.addSoundCloudTracks(_tracks);
    	
    	// replace the chosen SC track with the freshly fetched one, if it is in the results
        SoundCloudTrack t_chosen = _track.getChosenSoundCloudTrack();
        SoundCloudTrack t_find = null;
        // A chosen track whose id is null or 0 is left alone.
        if (t_chosen != null && t_chosen.track_id != null && t_chosen.track_id != 0)
        {
        	// match on track id...
        	for (int idx = 0; t_find == null && idx < _tracks.size(); ++idx)
        		if (t_chosen.track_id.equals(_tracks.get(idx).track_id))
        			t_find = _tracks.get(idx);
        	if (t_find != null)
	        	_track.setChosenSoundCloudTrack(t_find); // ...use the one we did find
        	else
        	{		// not in the results - fetch its data directly
        		// The chosen track's id was not in this search, so its own record is fetched by
        		// id.
        		_fetchChosenSoundCloudData();
        	}
        }
        // store the full list of SC tracks found
    	_track.setSoundCloudTracks(_tracks);
    }
    
    // refresh the chosen SC track's data from SoundCloud
    private void _fetchChosenSoundCloudData() {
        // Called only after the search path has found a chosen track with a non-zero id; the check
        // repeats that rule.
        SoundCloudTrack t_chosen = _track.getChosenSoundCloudTrack();
        if (t_chosen.track_id == null || t_chosen.track_id == 0)
            return;
    	if (MonoApp.monoKeys == null)
    		return;
        String url = "https://api.soundcloud.com/tracks/" + t_chosen.track_id;
        String u = MonoContext.getJSON(url + ".json?client_id=" + MonoApp.monoKeys.soundcloud);
        try {
        	JSONObject track_json_object = new JSONObject(u);
			// get throws JSONException when the flag is missing, before any field is assigned, so
			// the chosen track then keeps all its old values.
			t_chosen.streamable = (Boolean) track_json_object.get("streamable");
            t_chosen.playcount = MonoApp.getJSONInt(track_json_object, "playback_count");
            if (t_chosen.playcount == null)
            	t_chosen.playcount = 1;
            t_chosen.duration = MonoApp.getJSONInt(track_json_object, "duration");
            t_chosen.user_id = MonoApp.getJSONInt(track_json_object, "user_id");
            t_chosen.streamURL = MonoApp.getJSONString(track_json_object, "stream_url");
            t_chosen.streamURL += "?client_id=" + MonoApp.monoKeys.soundcloud;
            t_chosen.waveformURL = MonoApp.getJSONString(track_json_object, "waveform_url");
            t_chosen.cloudURL = MonoApp.getJSONString(track_json_object, "permalink_url");
            t_chosen.userURL = MonoApp.getJSONString(track_json_object, "artwork_url");
            t_chosen.scTitle = MonoApp.getJSONString(track_json_object, "title");
            JSONObject t_user = MonoApp.getJSONObject(track_json_object, "user");
            if (t_user != null)
            {
            	t_chosen.scUser = MonoApp.getJSONString(t_user, "username");
            }
            
            // The same object is stored back after it has been updated in place.
            _track.setChosenSoundCloudTrack(t_chosen);
        	
        } catch (JSONException e) { e.printStackTrace(); }
    }	    

}

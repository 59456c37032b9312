/*
 * Fills in one SoundCloudTrack's details from SoundCloud's single-track endpoint on a background
 * thread, changing that object in place. onPostExecute does nothing, so callers see the new values
 * only by reading the object after the task has finished.
 */
package com.pellalia;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

//
// fetches the full SoundCloud details for a single track in the background
//

class SoundCloudTrackInfoFetcher extends AsyncTask<Void, Void, Boolean> {

    /**
     * This object is written from the background thread; its fields change while the task runs.
     */
    private SoundCloudTrack _t;
    
    SoundCloudTrackInfoFetcher(SoundCloudTrack t)
    {
    	_t = t;
    }
 
    @Override
    protected Boolean doInBackground(Void... params) {
        // lookup this track's details on SoundCloud and store 'em
        _getSoundCloudTrackInfo();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean b) {
    }
    
    private void _getSoundCloudTrackInfo() {
    	if (MonoApp.monoKeys == null)
    		return;
        String url = "https://api.soundcloud.com/tracks/" + _t.track_id;
        String u = MonoContext.getJSON(url + ".json?client_id=" + MonoApp.monoKeys.soundcloud);
        // A null or empty response leaves the track unchanged.
        if (u != null && !u.isEmpty()) {
	        try {
	        	JSONObject track_json_object = new JSONObject(u);
	            _t.streamable = MonoApp.getJSONBoolean(track_json_object, "streamable");
	            // A missing flag counts as not streamable, and then no other field is updated.
	            if (_t.streamable == null)
	            	_t.streamable = false;
	            if (_t.streamable) {
	                _t.playcount = MonoApp.getJSONInt(track_json_object, "playback_count");
	                if (_t.playcount == null)
	                	_t.playcount = 1;
	                _t.duration = MonoApp.getJSONInt(track_json_object, "duration");
	                _t.user_id = MonoApp.getJSONInt(track_json_object, "user_id");
	                _t.streamURL = MonoApp.getJSONString(track_json_object, "stream_url");
	                // The client id is appended here without checking the URL first.
	                _t.streamURL += "?client_id=" + MonoApp.monoKeys.soundcloud;
	                _t.waveformURL = MonoApp.getJSONString(track_json_object, "waveform_url");
	                _t.cloudURL = MonoApp.getJSONString(track_json_object, "permalink_url");
	                _t.userURL = MonoApp.getJSONString(track_json_object, "artwork_url");
	                _t.scTitle = MonoApp.getJSONString(track_json_object, "title");
	                _t.description = MonoApp.getJSONString(track_json_object, "description");
	                // Marks the description as loaded; this is the only place in the shown code
	                // that sets the flag to true.
	                _t.descFetched = true;
	                JSONObject t_user = MonoApp.getJSONObject(track_json_object, "user");
	                if (t_user != null)
	                {
	                    _t.scUser = MonoApp.getJSONString(t_user, "username");
	                }
	            }
	        	
	        } catch (JSONException e) { e.printStackTrace(); }
        }
    }	    

}

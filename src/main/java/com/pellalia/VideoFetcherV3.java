/*
 * Finds YouTube videos for a track through the YouTube Data API v3 search endpoint on a background
 * thread, and stores them on the track. The first search uses the artist and the full title. If it
 * returns nothing, a second search uses the title cut before its first "(". Each result with a
 * video ID becomes a MonoVideo. The listener is called with the track on the UI thread even when
 * no video was found.
 */
package com.pellalia;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VideoFetcherV3 extends AsyncTask<Void, Void, Boolean> {

    private Track 				_track = null;
    private	String				_extra = null;
    private VideoIDFetcherListener 	_l = null;

    private	ArrayList<String>   _vids = null;
	private ArrayList<MonoVideo> _videos = null;

	VideoFetcherV3(Track t, String extra, VideoIDFetcherListener l) {
		_track = t;
		_extra = extra;
		_vids = null;
		_videos = null;
		_l = l;
	}

    public ArrayList<String> getVids() {
        return _vids;
    }
    
    public ArrayList<MonoVideo> getVideos() {
    	return _videos;
    }
    
	@Override
	protected Boolean doInBackground(Void... params) {
		_getYouTubeVideos();
		// Set even when nothing was found, so the track receives an empty list rather than null.
		_track.setVideos(_videos);
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if(_l != null) {
			_l.videoFetchComplete(_track);
		}
	}
	
	private String _buildRequest(Boolean bTrim) {
		String title = _track.getTitle();
		if(bTrim) {
			// Trimming cuts at the first "(": "Song (Live)" becomes "Song ", which _fixString
			// turns into "Song%20".
			title = title.split("\\(")[0];
		}
        String request = "https://www.googleapis.com/youtube/v3/search?q=" + 
                _fixString(_track.getArtist()) + "%20" +
                _fixString(title);
        if(_extra != null) {
        	// Extra search words are joined with "+" after the encoded artist and title.
        	request += "+" + _extra;
        }
        request += "&part=id&maxResults=50";
        // MonoApp.monoKeys must be loaded before the task runs, because it is dereferenced here.
        request += "&key=" + MonoApp.monoKeys.publicapi;
		return request;
	}
	
    private JSONArray _getItems(String request) {
    	String json = MonoContext.getJSON(request);
    	// getJSON gives null when the request fails.
    	if(json == null) {
    		return null;
    	}
    	JSONArray items = null;
        try {
            JSONObject joStrings = new JSONObject(json);
            items = MonoApp.getJSONArray(joStrings, "items");
            if(items == null) {
            	return null;
            }
        } catch (JSONException e) {
        	e.printStackTrace();
            return null;
        }
        return items;
    }
	
	private void _getYouTubeVideos() {
		_videos = new ArrayList<>();
		
		String request = _buildRequest(false);

		JSONArray items = _getItems(request);
		// Both a failed request and zero results trigger the trimmed retry. If that also finds
		// nothing, _videos stays empty.
		if(items == null || items.length() == 0) {
			request = _buildRequest(true);
			items = _getItems(request);
			if(items == null || items.length() == 0) {
				return;
			}
		}

		int c = items.length();
		
		for(int i = 0; i < c; i++) {
			try {
				JSONObject jo = (JSONObject) items.get(i);
				if(jo == null) {
					continue;
				}
				MonoVideo video = _createVideo(jo);
		        if(video != null) {
		        	_videos.add(video);
		        }
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private MonoVideo _createVideo(JSONObject jo) {
		if(jo == null) {
			return null;
		}	
        JSONObject id = MonoApp.getJSONObject(jo, "id");
        if(id == null) {
        	return null;
        }
        String vid = MonoApp.getJSONString(id, "videoId");
        // Results without an id.videoId are skipped rather than added with an empty ID.
        if(vid == null || vid.isEmpty()) {
        	return null;
        }
        MonoVideo ret = new MonoVideo(_track.getArtist(), _track.getTitle(), vid,  _track.getArtistMbid());
        return ret;
	}	
	
	private String _fixString(String s) {
		String _s = s;
		// Order matters: the two entity sequences are replaced before the remaining "&" becomes
		// "and", which would otherwise break them. "Rock & Roll" becomes "Rock%20and%20Roll".
		_s = _s.replaceAll(" ", "%20");
		_s = _s.replace("&#246", "o");
		_s = _s.replace("&#233", "e");
		_s = _s.replace("&", "and");
		_s = _s.replaceAll(">", "");
		return _s;
	}
	
}

/*
 * Loads the items of one YouTube playlist on a background thread, turns each into a Track in a
 * MonoPlaylist, then opens that playlist's screen on the UI thread. On execute, doInBackground
 * runs getYouTubeTracks, which builds the request, fetches the JSON and hands it to
 * _getPlaylistTracksFromJson. Only after that finishes does onPostExecute run, where it reads the
 * same _pl and stops the spinner.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class YouTubeTracksFetcher extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Written only by the background parse and read only in onPostExecute; AsyncTask runs these
	 * two one after the other, never at the same time.
	 */
	private MonoPlaylist _pl;
	private Activity _activity;
	private String _title, _id;
	
	YouTubeTracksFetcher(Activity a, String title, String sid) {
		_activity = a;
		_title = title;
		_id = sid;
        // Created empty up front, so onPostExecute can check its length even when the fetch adds
        // nothing.
        _pl = new MonoPlaylist(null, title, "", "YouTube", "", "0", "", title, null);
	}

    /* Called on UI thread */
    @Override protected void onPostExecute(Boolean b) {
        // An empty playlist launches nothing, whether from a failed request, bad JSON or zero
        // items, but the spinner below is still stopped.
        if (_pl.length() > 0) {
            MonoApp.startMonoPlaylistActivity(_pl);
        }
    	BusySpin.stop();
    }

    /* Called on a Non-UI thread */
    @Override protected Boolean doInBackground(Void... params) {
    	getYouTubeTracks();
    	return true;
    }
    
	/* Called on a Non-UI thread */
	private void getYouTubeTracks() {
		String u = "https://www.googleapis.com/youtube/v3/playlistItems?playlistId=" + _id;
		u += "&part=snippet";
		u += "&key=" + MonoApp.monoKeys.publicapi;
		// No page token is ever sent, so at most the first 50 items are read.
		u += "&maxResults=50";
		
		String accessToken = MonoApp.getApp().ytUtils.getAccessToken(); 
		// getAccessToken returns null until a user channel is known, so without sign-in the
		// request carries only the API key.
		if (accessToken != null && !accessToken.isEmpty()) {
			u += "&access_token=" + accessToken;
		}

		String sResponse = MonoContext.getJSON(u);
		if (sResponse != null) {
			if (!sResponse.isEmpty()) {
				_getPlaylistTracksFromJson(sResponse);
			}
		}
	}
    
   private void _getPlaylistTracksFromJson(String sResponse) {
        try {
           JSONObject jResponse = new JSONObject(sResponse);
           JSONArray jTracks = MonoApp.getJSONArray(jResponse, "items");
           if (jTracks != null && jTracks.length() > 0) {
        	   // Each track's position is its index in the response, starting at 0.
        	   for (int i = 0; i < jTracks.length(); ++i) {
        		   JSONObject jo = (JSONObject)jTracks.get(i);
        		   if (jo != null) {
        			   JSONObject jSnippet = MonoApp.getJSONObject(jo, "snippet");
        			   if (jSnippet != null) {
				           String sSrv_title = MonoApp.getJSONString(jSnippet, "title");
				           String sArtist = "";
				           String sTitle = "...";
				           // Worked example: "Band - Song - Live" gives artist "Band" and title
				           // "Song". A title with no " - " becomes the artist in full, and the
				           // title stays "...".
				           String yset2[] = sSrv_title.split(" - ");
				           if (yset2 != null) {
				        	   sArtist = yset2[0];
				        	   if (yset2.length > 1) {
				        		   sTitle = yset2[1];
				        	   }
				           }
					
							String sVId  = null;
							JSONObject jResourceId = MonoApp.getJSONObject(jSnippet, "resourceId");
							if (jResourceId != null) {
								sVId = MonoApp.getJSONString(jResourceId, "videoId");
							}

							String sMediumUrl = null;
							// The medium thumbnail is preferred and standard is the fallback; with
							// neither, the image URL stays null.
							JSONObject jThumbnails = MonoApp.getJSONObject(jSnippet, "thumbnails");
							if (jThumbnails != null) {
								JSONObject jm = MonoApp.getJSONObject(jThumbnails, "medium");
								if (jm != null) {
									sMediumUrl = MonoApp.getJSONString(jm, "url");
								} else {
									JSONObject js = MonoApp.getJSONObject(jThumbnails, "standard");
									if (js != null) {
										sMediumUrl = MonoApp.getJSONString(js, "url");
									}
								}
							}
							
							Track t = new Track();
							t.setArtist(sArtist);
							t.setTitle(sTitle);
							t.setPosition(i);
							t.setChosenVideo(new MonoVideo(sArtist, sTitle, sVId, null));
							t.setPinState(Track.PINSTATE.YOUTUBE);
							t.setImages(new ReleaseImages(sMediumUrl));
							_pl.getTracks().add(t);
        			   }
        		   }
        	   }
           }
        } catch (JSONException e) {
            // A JSON error ends parsing early, but any tracks already added stay in the playlist.
            e.printStackTrace();
        }
	}
}

/*
 * Handles YouTube access in two ways: keyword and id-list lookups over the public Data API with
 * the app's key, and an OAuth client for the signed-in account that lists the user's own
 * playlists. initYouTube builds the credential and client on a worker thread and looks up the
 * user's channel. On success it chains into _getUserYouTubePlaylists, which hands its results to
 * MonoOtherPlaylistsActivity. The three fields are shared state, and a non-null _userChannel marks
 * authorization as good. nullYouTube clears them after auth failures or revocation, so the next
 * fetchUserYouTubePlaylists starts over from initYouTube.
 */
package com.pellalia;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class YouTubeUtils {
    /**
     * Set only once the channel lookup returns an item. Entry, listing and token code all test it
     * to decide whether authorization exists.
     */
    private Channel _userChannel;
    private YouTube _youtube;
    private GoogleAccountCredential _cred;

    /**
     * Clearing all three forces the next fetchUserYouTubePlaylists back through initYouTube.
     */
    void nullYouTube() {
        _cred = null;
        _userChannel = null;
        _youtube = null;
    }
    
     /**
      * The API calls block, so all of the setup runs on a new thread. On success it continues into
      * the listing, which starts yet another thread.
      */
     private void initYouTube(final Activity activity) {
        new Thread(){
        	public void run() {
		        try {
		            HttpTransport transport = AndroidHttp.newCompatibleTransport();
		            GsonFactory jsonFactory = new GsonFactory();
		
		            // Scopes come from MonoAuth.SCOPES and the account from MonoApp.accountName().
		            // Exponential backoff governs retries of token requests.
		            _cred = GoogleAccountCredential.usingOAuth2(MonoApp.getApp(), Arrays.asList(MonoAuth.SCOPES));
		            _cred.setBackOff(new ExponentialBackOff());
		            String sAccountName = MonoApp.accountName();
		            Account account = new Account(sAccountName, "com.google");
		            _cred.setSelectedAccount(account);
		
		            _youtube = new YouTube.Builder(transport, jsonFactory, _cred)
		                    .setApplicationName("com.pellalia")
		                    .build();
		
		            // Asks only for the id part of the caller's own channel (setMine), and the
		            // first returned item is taken as the user's channel.
		            YouTube.Channels.List channelRequest = _youtube.channels().list(java.util.Collections.singletonList("id"));
		            channelRequest.setMine(true);
		            ChannelListResponse channelResult = channelRequest.execute();
		
		            if (channelResult != null && channelResult.getItems() != null && !channelResult.getItems().isEmpty()) {
		                _userChannel = channelResult.getItems().get(0);
		
		                //  If we've got a channel, we've got a good auth
		                if (_userChannel != null) {
		                    _getUserYouTubePlaylists(activity);
		                }
		            }
		        } catch (final UserRecoverableAuthIOException e) {
		            nullYouTube();
		            // The exception carries the consent screen intent. It is started for result
		            // with OAUTH2_AUTHORIZATION so the home activity can handle the reply, and the
		            // state was cleared just before so a later fetch starts over.
		            activity.startActivityForResult(e.getIntent(), MonoHomeActivity.OAUTH2_AUTHORIZATION);
		        } catch (final IllegalArgumentException iae) {
		            // A bad argument and a network or API error are handled alike: state cleared,
		            // spinner stopped, and a toast naming the account.
		            nullYouTube();
		            BusySpin.stop();
		            MonoContext.toastThis("Problems for " + MonoApp.accountName());
		        } catch (final IOException e) {
		            nullYouTube();
		            BusySpin.stop();
		            MonoContext.toastThis("Problems for " + MonoApp.accountName());
		        }
        	}
        }.start();
     }

    /**
     * Appends one QueryItem per matching playlist to the caller's list and returns that same list.
     * A null page token is passed, so only the first result page is used and its next token is
     * dropped.
     */
    LinkedList<QueryItem> lookupYouTubePlaylists(LinkedList<QueryItem> lqi, String sLookForName) {
        List<MonoPlaylist> lpl = new ArrayList<MonoPlaylist>();
        getYouTubePlaylists(lpl, null, sLookForName);
        
        for (MonoPlaylist pl : lpl) {
            QueryItem qi = new QueryItem();
            qi.display = pl.getName();
            qi.idPlaylist = pl.getId();
            lqi.add(qi);
        }

        return lqi;
    }

    String getYouTubePlaylists(List<MonoPlaylist> listToWriteInto, String lookForNext, String sLookForName) {
    	// Returns null without any request when the list is null or the name is null or empty.
    	// Otherwise matches are appended and the next page token, or null, is returned.
    	if (listToWriteInto == null || sLookForName == null || sLookForName.isEmpty()) {
    		return null;
    	}
    	
        String u = "https://www.googleapis.com/youtube/v3/search?";
        // Search is limited to one fixed channel id.
        u += "channelId=UC-9-kyTW8ZkZNDHQJ6FgpwQ";
        u += "&part=snippet";
        u += "&key=" + MonoApp.monoKeys.publicapi;
        u += "&maxResults=50";
        if (sLookForName.equals("Hit Lists")) {
        	// The rename also feeds the title filter and switch below. "Hit Lists" is sent as
        	// "Hits", keeps titles containing "hits", and falls to the default case.
        	sLookForName = "Hits";
        }
        try {
        	// UTF-8 is always supported by Java, so the catch does not fire in practice.
        	u += "&q=" + URLEncoder.encode(sLookForName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
			e.getMessage();
		}

        if (lookForNext != null) { 
            u += "&pageToken=";
            u += lookForNext;
        }
			
		String sResponse = MonoContext.getJSON(u);
		// Reset so that a null or empty response returns null, which ends paging.
		lookForNext = null;
		if (sResponse != null && !sResponse.isEmpty()) {
	        try {
	           JSONObject jResponse = new JSONObject(sResponse);
	           JSONArray jPlaylists = MonoApp.getJSONArray(jResponse, "items");
	           // An empty items array returns null even if the response carried a page token.
	           if (jPlaylists == null || jPlaylists.length() == 0) {
	        	   return null;
	           }
	           
	           lookForNext = MonoApp.getJSONString(jResponse, "nextPageToken");
	           for (int i = 0; i < jPlaylists.length(); ++i) {
	        	   JSONObject jo = (JSONObject)jPlaylists.get(i);
	        	   if (jo != null) {
	        		   JSONObject jID = MonoApp.getJSONObject(jo, "id");
	        		   if (jID != null) {
		        		   String sKind = MonoApp.getJSONString(jID, "kind");
		        		   // Search results mix resource kinds; only playlists are kept, and their
		        		   // id sits under id.playlistId.
		        		   if (sKind != null && sKind.equals("youtube#playlist")) {
		        			   String sPlaylistId = MonoApp.getJSONString(jID, "playlistId");
						             JSONObject jSnippet = MonoApp.getJSONObject(jo, "snippet");
						             if (jSnippet != null) {
						            	 String sTitle = MonoApp.getJSONString(jSnippet, "title");
						            	 if (sTitle != null) {
						                	 // Matching is a case-insensitive substring test:
						                	 // searching "Top Tracks" keeps "top tracks - Rock"
						                	 // but not "Tracks of the Top".
						                	 String sLkTitle = sTitle.toLowerCase();
						                	 String sLkFind = sLookForName.toLowerCase();
						                	 
						                	 //  Only keep playlists whose title contains the search term
						                	 
						                     if (sLkTitle.contains(sLkFind)) {
							                	 String sThumbUrl = null;
							                	 JSONObject jThumbnails = MonoApp.getJSONObject(jSnippet, "thumbnails");
							                	 if (jThumbnails != null) {
							                		 JSONObject jm = MonoApp.getJSONObject(jThumbnails, "medium");
							                		 if (jm != null) {
							                			 sThumbUrl = MonoApp.getJSONString(jm, "url");
							                		 } else {
							                			 JSONObject js = MonoApp.getJSONObject(jThumbnails, "standard");
							                			 if (js != null) {
							                				 sThumbUrl = MonoApp.getJSONString(js, "url");
							                			 }
							                		 }
							                	 }
							                	 
							                	 // The guard at the top rules out a null name here.
							                	 // Example: "Spotlight On: Jazz" splits into "" and
							                	 // "Jazz", so the title becomes "Jazz". A title
							                	 // without the exact prefix splits into one part and
							                	 // stays whole.
							                	 switch (sLookForName) {
							                	 case "Spotlight On":
									             	 String set2[] = sTitle.split("Spotlight On: ");
									             	 if (set2 != null && set2.length > 1) {
									             		 sTitle = set2[1];
									             	 }
									             	 break;

							                	 case "Top Tracks":
									             	 String tts[] = sTitle.split("Top Tracks - ");
									             	 if (tts != null && tts.length > 1) {
									             		 sTitle = tts[1];
									             	 }
									             	 break;
									             	 
							                	 default:
							                		 break;
							                	 }

							                	 MonoPlaylist uytpl = new MonoPlaylist(
							                			 "youtube",
							                			 "youtube",
							                			 sPlaylistId,
							                			 sTitle,
							                			 sThumbUrl);
							                	 listToWriteInto.add(uytpl);
						                     } /* sLkTitle.contains(sLkFind) */
							             } /* sTitle != null */
						             } /* if (jSnippet != null) */
		        		   } /* sKind == "youtube#playlist" */
	        		   } /* jID != null */
	        	   } /* jo != null */
	           } /* JSONArray */
	        } catch (JSONException e) {
	            // A parse error keeps the playlists already added. The page token read before the
	            // loop is still returned.
	            e.printStackTrace();
	        }
		}
        return lookForNext;
    }
    
    /**
     * Parses a playlists resource list, where kind and id sit directly on each item, unlike search
     * results. No title filter is applied. Nothing is added on null inputs or an empty items
     * array.
     */
    private static void _extractPlaylists(String sResponse, List<MonoPlaylist> listToWriteInto) {
        if (sResponse == null || listToWriteInto == null) {
            return;
        }
        try {
            JSONObject jResponse = new JSONObject(sResponse);
            JSONArray jPlaylists = MonoApp.getJSONArray(jResponse, "items");
            if (jPlaylists == null || jPlaylists.length() == 0) {
            	return;
            }

            for (int i = 0; i < jPlaylists.length(); ++i) {
            	JSONObject jo = (JSONObject)jPlaylists.get(i);
            	if (jo != null) {
            		String sCurId = MonoApp.getJSONString(jo, "id");
            		String sKind = MonoApp.getJSONString(jo, "kind");
	                 if (sKind != null && sKind.equals("youtube#playlist")) {
	                     JSONObject jSnippet = MonoApp.getJSONObject(jo, "snippet");
	                     if (jSnippet != null) {
	                    	 String sTitle = MonoApp.getJSONString(jSnippet, "title");
	
	                    	 String sThumbUrl = null;
		                	 JSONObject jThumbnails = MonoApp.getJSONObject(jSnippet, "thumbnails");
		                	 if (jThumbnails != null) {
		                		 JSONObject jm = MonoApp.getJSONObject(jThumbnails, "medium");
		                		 if (jm != null) {
		                			 sThumbUrl = MonoApp.getJSONString(jm, "url");
		                		 } else {
		                			 JSONObject js = MonoApp.getJSONObject(jThumbnails, "standard");
		                			 if (js != null) {
		                				 sThumbUrl = MonoApp.getJSONString(js, "url");
		                			 }
		                		 }
		                	 }

		                	 MonoPlaylist uytpl = new MonoPlaylist(
		                			 "youtube",
		                			 "youtube",
		                			 sCurId,
		                			 sTitle,
		                			 sThumbUrl);
		                	 listToWriteInto.add(uytpl);
	                     } /* jSnippet != null */
		             } /* Playlists */
            	} /* jo != null */
            } /* In all Items */
        } catch (JSONException e) {
            e.printStackTrace();
        }
   }
    
   /**
    * Fetches the configured playlists in one request, joining the map's values with commas in
    * iteration order. Values "A", "B", "C" give id=A,B,C, and at most 50 are returned.
    */
   static void getYouTubeCoolPlaylists(List<MonoPlaylist> listToWriteInto) {
	   if (listToWriteInto == null) {
		   return;
	   }
	   
	   StringBuilder sbCoolCommaNos = new StringBuilder();
   	   // Flips after the first value, so commas go only between ids and never lead.
   	   boolean bFirst = true;
	   for (Map.Entry<String, String> entry : MonoApp.coolYouTubePlaylists.entrySet()) {
		   if (!bFirst) {
			   sbCoolCommaNos.append(',');
		   } else {
			   bFirst = false;
		   }
	       sbCoolCommaNos.append(entry.getValue());
	   }
	   String sCCN = sbCoolCommaNos.toString();
	   String u = "https://www.googleapis.com/youtube/v3/playlists?part=snippet&id=" + sCCN;
	   u += "&key=" + MonoApp.monoKeys.publicapi;
	   u += "&maxResults=50";
	   String sResponse = MonoContext.getJSON(u);
	   _extractPlaylists(sResponse, listToWriteInto);
   }

    /**
     * The first call authorizes and then lists through initYouTube; later calls go straight to the
     * listing while a channel is known.
     */
    void fetchUserYouTubePlaylists(Activity a) {
        if (_userChannel == null) {
        	initYouTube(a);
        } else {
        	_getUserYouTubePlaylists(a);
        }
    }
    
    private void _getUserYouTubePlaylists2(final Activity a) {
        if (_userChannel == null) {
        	return;
        }
        
        new Thread(){
        	public void run() {
		        try {
		    		String sU = "https://www.youtube.com/channel/" + _userChannel.getId() + "/playlists";
		    		URL url = new URL(sU);
		    		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		    		con.setRequestMethod("GET");
		    		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		    		String inputLine;
		    		String sResp = "";
		    		while ((inputLine = in.readLine()) != null) {
		    			sResp += inputLine;
		    			if (inputLine.contains("ytInitialData")) {
		    				System.out.println(inputLine);
		    			}
		    		}
		    		in.close();
		        } catch (Exception e) {
					BusySpin.stop();
					MonoContext.toastThis("Problems for " + MonoApp.accountName());
		        }
        	};
        }.start();
    }
    
    /**
     * Lists up to 50 playlists of the user's channel through the authorized client on a worker
     * thread. It relies on _youtube and _userChannel having been set by initYouTube, and returns
     * at once when no channel is known.
     */
    private void _getUserYouTubePlaylists(final Activity a) {
        if (_userChannel == null) {
        	return;
        }
        
        new Thread(){
        	public void run() {
		        try {
		            YouTube.Playlists.List pll = _youtube.playlists().list(java.util.Collections.singletonList("snippet"));
		            pll.setChannelId(_userChannel.getId());
		            pll.setMaxResults(50l);
		            PlaylistListResponse dlp = pll.execute();
		            if (dlp != null) {
		                final ArrayList<MonoPlaylist> dpl = new ArrayList<MonoPlaylist>();
		                // The response's string form goes through the same parser as the
		                // configured playlists, so both paths yield identical MonoPlaylist
		                // entries.
		                _extractPlaylists(dlp.toString(), dpl);
		                // Stopping the spinner and starting an activity must happen on the UI
		                // thread. The list travels through the static MonoApp.cacheListPlaylists
		                // field, and the extras only tell the target which view to show.
		                a.runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	BusySpin.stop();
		                        MonoApp.cacheListPlaylists = dpl;
		                        Intent searchIntent = new Intent(a, MonoOtherPlaylistsActivity.class);
		                        searchIntent.putExtra("type", "youtubeplaylists");
		                        searchIntent.putExtra("query", "Mine");
		                        a.startActivity(searchIntent);
		                    }
		                });
		            }
		        } catch (final IllegalArgumentException iae) {
		            BusySpin.stop();
		            MonoContext.toastThis("GetUserYouTubePlaylists: IllegalArgumentException");
		        } catch (final UserRecoverableAuthIOException e) {
		        	BusySpin.stop();
		            // Clears state so that the fetch after the user grants consent runs
		            // initYouTube again.
		            nullYouTube();
		            a.startActivityForResult(e.getIntent(), MonoHomeActivity.OAUTH2_AUTHORIZATION);
		        } catch (final IOException e) {
		        	BusySpin.stop();
		            // Any network or API failure is reported as a missing channel for the account.
		            MonoContext.toastThis("No YouTube Channel found for " + MonoApp.accountName());
		        }
        	};
        }.start();
    }
    
    /**
     * Returns null when no channel is known or the token request fails. getToken may go over the
     * network, so callers run it off the UI thread, as YouTubeTracksFetcher and revokeAccessToken
     * do.
     */
    String getAccessToken() {
    	String sRet = null;
    	if (_userChannel != null) {
    		try {
				sRet = _cred.getToken();
			} catch (IOException e) {
				e.getMessage();
			} catch (GoogleAuthException e) {
				e.getMessage();
			}
    	}
    	return sRet;
    }
    
    void revokeAccessToken() {
            // Runs on a worker thread because getting the token can block. The token is sent to
            // Google's OAuth revoke endpoint and the reply is ignored, and state is cleared
            // whether or not there was a token.
            new Thread(){
            	public void run() {
            		String atkn = getAccessToken();
            		if (atkn != null && !atkn.isEmpty()) {
            			String sRev = "https://accounts.google.com/o/oauth2/revoke?token=";
            			sRev += atkn;
            			MonoContext.getJSON(sRev);
            		}
            		nullYouTube();
            	}
            }.start();
    }
}

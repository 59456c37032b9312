/*
 * Builds a MonoPlaylist of Fanburst tracks in the background from one of several requests chosen
 * by the type string: a text search, trending tracks, a given playlist's tracks, or a user's
 * tracks. _getList picks the URL from _type and fetches the JSON array. It then adds a Track for
 * each usable entry to the _playlist created in the constructor. onPostExecute opens the playlist
 * screen, or shows a toast when no tracks were added.
 */
package com.pellalia;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FanburstTrackFetcher extends AsyncTask<Void, Void, Boolean>
{
	private String 				_name;
	private String 				_id;
	private String 				_type;
	private String 				_user;
	private Activity 			_activity;
	// list type may contain "Fanburst Playlist"
	private MonoPlaylist		_playlist;
	/**
	 * For a Fanburst playlist, the track count Fanburst reported for it; used to size the request.
	 */
	private Integer				_count;
	
	//////////////////////////////////////////////////////////////////////////
	FanburstTrackFetcher(Activity a, String name, String id, Integer num_tracks, String type, String user)
	{
		_activity				= a;
		_name					= name;
		_id						= id;
		// can say "Fanburst Search: ...", "Fanburst: Trending Tracks" or "Fanburst Playlist"
		_type					= type;
		_user					= user;
		_count					= num_tracks;
		// The playlist exists before the fetch so tracks can be appended to it directly; its list
		// type is replaced below for the three named request types.
		_playlist				= new MonoPlaylist(null, name, "", "Fanburst", "", "0", "", type, null);
	}

	//////////////////////////////////////////////////////////////////////////
	// GORY DETAILS
	//	There is nothing special about this other than the fact that it is
	//	asyncronous and runs in the background.

	//////////////////////////////////////////////////////////////////////////
	protected Boolean doInBackground(Void...param)
	{
		return _getList();
	}

	//////////////////////////////////////////////////////////////////////////
	// RESULTS
	protected void onPostExecute(Boolean result)
	{
		// _getList returns true even when nothing matched, so an empty playlist is what triggers
		// the toast.
		if (result == false || _playlist.length() == 0)
		{
			MonoContext.toastThis(_activity, "No Tracks Found\non Fanburst", Toast.LENGTH_SHORT);
			BusySpin.stop();
		}
		else
			MonoApp.startMonoPlaylistActivity(_playlist);
	}

	//////////////////////////////////////////////////////////////////////////
	private Boolean _getList()
	{
		String json = null;
		String fanburstURLs = null;
		
		// cannot have null search type
		if (_type == null)
			return false;
		
		// build search for string
		if (_type.length() >= 16 && _type.substring(0, 16).equals("Fanburst Search:"))
		{
			String query					= _type.substring(17);
			_playlist.setListType("Fanburst Search: " + query);
	        fanburstURLs = "https://api.fanburst.com/tracks/search?query=";
	        fanburstURLs += MonoApp.prepURLString(query);
			fanburstURLs += "&per_page=50";
	        fanburstURLs += "&client_id=" + MonoApp.monoKeys.fanburst;
		}
		else if (_type.equals("Fanburst: Trending Tracks"))
		{
			_playlist.setListType(_type);
	        fanburstURLs = "https://api.fanburst.com/tracks/trending?client_id=" + MonoApp.monoKeys.fanburst;
		}
		else if (_type.equals("Fanburst Playlist"))
		{
			_playlist.setListType(_type);
			fanburstURLs = "https://api.fanburst.com/playlists/" + _id + "/tracks?";
			if (_count != null)
				fanburstURLs += "per_page=" + Integer.toString(_count + 1) + "&";
	        fanburstURLs += "client_id=" + MonoApp.monoKeys.fanburst;
		}
		// must be a user then
		else if (_user != null)
		{
			fanburstURLs = "https://api.fanburst.com/users/" + _user + "/tracks";
			fanburstURLs += "?client_id=" + MonoApp.monoKeys.fanburst;
			fanburstURLs += "&per_page=100";
		}
		if (fanburstURLs != null)
		{
			json = MonoContext.getJSON(fanburstURLs);
			try {
				JSONArray jArray = new JSONArray(json);
				// Counts only tracks actually added, so entries skipped for a missing user or
				// images object leave no gaps in the sequence.
				int playlist_sequence_number = 0;
				for (int i = 0; i < jArray.length(); i++)
				{
					JSONObject jObject = jArray.getJSONObject(i);
					String title				= MonoApp.getJSONString(jObject, "title");
					JSONObject juserObject		= MonoApp.getJSONObject(jObject, "user");
					if (juserObject == null)
						continue;
					String user					= MonoApp.getJSONString(juserObject, "name");
					
					JSONObject jimageObject 	= MonoApp.getJSONObject(jObject, "images");
					if (jimageObject == null)
						continue;
					String sArtwork				= MonoApp.getJSONString(jimageObject, "square_150");
					Integer iDuration 			= MonoApp.getJSONInt(jObject, "duration");
					// The duration is multiplied by 1000, so 215 becomes 215000; a missing
					// duration becomes 0.
					if (iDuration != null)
						iDuration *= 1000;
					else
						iDuration = 0;
					Track newTrack = new Track(user, null, title, null, null, iDuration, playlist_sequence_number++, null, sArtwork, sArtwork, sArtwork, sArtwork, null, null, 0);
					String stream_url = MonoApp.getJSONString(jObject, "stream_url");
					// The client id is appended so the stored stream address can be fetched as it
					// stands.
					String full_url = stream_url + "?client_id=" + MonoApp.monoKeys.fanburst;
					newTrack.setIdFanburst(full_url);
					newTrack.setSource("Fanburst");
					newTrack.setPinState(  Track.PINSTATE.FANBURST  );
					_playlist.getTracks().add(newTrack);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}

/*
 * Loads a list of Fanburst playlists in the background, either trending ones or the albums of one
 * user, and opens MonoOtherPlaylistsActivity with them. _getList fills _playlists from the JSON
 * array the API returns. onPostExecute passes the list to the next activity through the static
 * MonoApp.cacheListPlaylists, or shows a toast when the list is empty.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FanburstPlaylistFetcher extends AsyncTask<Void, Void, Boolean>
{
	private String 						_type;
	private String 						_user;
	private String 						_userid;
	private Activity 					_a;
	ArrayList<MonoPlaylist>				_playlists;
	
	//////////////////////////////////////////////////////////////////////////
	FanburstPlaylistFetcher(Activity a, String type, String user, String userid)
	{
		_a = a;
		_type = type;
		_user = user;
		_userid = userid;
		_playlists = new ArrayList<MonoPlaylist>();
	}

	//////////////////////////////////////////////////////////////////////////
	protected Boolean doInBackground(Void...param)
	{
		return _getList();
	}

	//////////////////////////////////////////////////////////////////////////
	protected void onPostExecute(Boolean result)
	{
		// Emptiness must be judged by the list size because _getList returns true on every path,
		// including a failed parse.
		if (result == false || _playlists.size() == 0)
		{
			MonoContext.toastThis(_a, "No Playlists Found\non Fanburst", Toast.LENGTH_SHORT);
			BusySpin.stop();
		}
		else
		{
			Intent intent = new Intent(_a, MonoOtherPlaylistsActivity.class);
			intent.putExtra("type", "fanburstplaylists");
			// The playlists reach the next activity through this shared static field, set before
			// startActivity.
			MonoApp.cacheListPlaylists		= _playlists;
			_a.startActivity(intent);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	private Boolean _getList()
	{
		String fanburstURLs = null;
		
		// build search
		if (_type.equals("trending"))
			fanburstURLs = "https://api.fanburst.com/playlists/trending?client_id=" + MonoApp.monoKeys.fanburst + "&per_page=100";
		else
			fanburstURLs = "https://api.fanburst.com/users/" + _userid + "/albums?client_id=" + MonoApp.monoKeys.fanburst + "&per_page=100";
		
		String json = MonoContext.getJSON(fanburstURLs);
		try
		{
			// The response is expected to be a top-level JSON array; a parse error partway through
			// keeps the playlists already added.
			JSONArray jArray = new JSONArray(json);
			for (int i = 0; i < jArray.length(); i++)
			{
				JSONObject jObject = jArray.getJSONObject(i);
				
				String sID				= MonoApp.getJSONString(jObject, "id");
				String sTitle			= MonoApp.getJSONString(jObject, "title");
				String sImage			= MonoApp.getJSONString(jObject, "image_url");
				Integer jnumTracks 		= MonoApp.getJSONInt(jObject, "tracks_count");
					
				MonoPlaylist playlist = new MonoPlaylist("fanburst", "fanburst", sID, sTitle, sImage);
				// The count reported by Fanburst is stored on the playlist, possibly as null when
				// tracks_count is absent.
				playlist.setIndicatedCount(jnumTracks);
				_playlists.add(playlist);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
}

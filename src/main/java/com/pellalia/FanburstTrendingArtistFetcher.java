/*
 * Fetches Fanburst's trending users off the UI thread and hands them to a similar-artists screen.
 * doInBackground calls _getList, which requests one page of up to 100 users, parses the JSON array
 * and fills _artistList. onPostExecute then reads that list on the UI thread. On success it
 * publishes the list through the shared MonoApp.cacheSimilarArtists and starts
 * MonoSimilarActivity; otherwise it shows a toast and stops the busy spinner.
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

class FanburstTrendingArtistFetcher extends AsyncTask<Void, Void, Boolean>
{
	private Activity _activity;
	private ArrayList<Artist> _artistList = new ArrayList<>();

	
	FanburstTrendingArtistFetcher(Activity activity)
	{
		_activity = activity;
	}
	
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		return _getList();
	}


	@Override
	protected void onPostExecute(Boolean result)
	{
		// _getList returns true even when parsing fails, so an empty list is what signals "no
		// results" here.
		if (result && (! _artistList.isEmpty()))
		{
			Intent intent = new Intent(_activity, MonoSimilarActivity.class);
			intent.putExtra("title", "Fanburst: Trending Artists");
			intent.putExtra("type", "fanburst");
			// Set before startActivity so the new screen finds the list already cached.
			MonoApp.cacheSimilarArtists = _artistList;

			_activity.startActivity(intent);
		}
		else
		{
			MonoContext.toastThis(_activity, "Top Artists not found", Toast.LENGTH_SHORT);
			BusySpin.stop();
		}
	}

	
	private Boolean _getList()
	{
		String fanBurstHeader = "https://api.fanburst.com/users/trending?client_id=" + MonoApp.monoKeys.fanburst;
		String content = MonoContext.getJSON(fanBurstHeader + "&per_page=100");

		try
		{
			JSONArray artists = new JSONArray(content);
			
			for (int i = 0; i < artists.length(); i++)
			{
				JSONObject iobj = artists.getJSONObject(i);
				if (iobj != null)
				{
					String name = MonoApp.getJSONString(iobj, "name");
					String avatar = MonoApp.getJSONString(iobj, "avatar_url");
					String permalink = MonoApp.getJSONString(iobj, "id");
					
					// The Fanburst id is passed as the permalink, and the single avatar URL fills
					// all three image arguments.
					Artist artist = new Artist(name, permalink, null, avatar, avatar, avatar);
					_artistList.add(artist);
				}
			}
		}
		
		catch (JSONException e)
		{
			// On a malformed response, any users parsed before the error stay in the list.
			e.printStackTrace();
		}

		return true;
	}
	
}

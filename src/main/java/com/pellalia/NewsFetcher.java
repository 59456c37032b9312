/*
 * Opens a Google News search for an artist. The background step only checks that an artist name is
 * set and that MonoApp.monoKeys exists. The post-execute step builds the search URL and starts
 * MonoGoogleNewsActivity with artist and url extras, showing the busy spinner around the launch.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class NewsFetcher extends AsyncTask<String, Void, Boolean>
{
	private Activity activity;
	String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"};
	
	private String _artist;
	private String _handle;
	private List<NewsItem> _list;
	
	NewsFetcher(Activity activity, String artist, String handle)
	{
		this.activity = activity;
		_artist = artist;
		_handle = null;
		_list = new ArrayList<NewsItem>();
	}
	
	protected Boolean doInBackground(String... params)
	{
		if (_artist == null || _artist.isEmpty())
			return false;
		
		if (MonoApp.monoKeys == null)
			return false;
		
		return true;
	}
	
	protected void onPostExecute(final Boolean isValid)
	{
		BusySpin.start(activity);
		String encodedArtist;
		String BASE = "https://www.google.com/search?q=";
		String TBM = "&tbm=nws&source=univ&tbo=u&sa=X";
		
		encodedArtist = null;
		try
		{ encodedArtist = URLEncoder.encode(_artist+" news", "UTF-8"); }
		catch (Exception e) { }
		
		// Example: the artist Queen gives q=Queen+news, followed by the news-search parameters in
		// TBM.
		String url = BASE + encodedArtist;
		url += TBM;
		
		// Launch news activity
		Intent intent = new Intent(activity, MonoGoogleNewsActivity.class);
		intent.putExtra("artist", _artist);
		intent.putExtra("url", url);
		activity.startActivity(intent);
		
		BusySpin.stop();
	}
}

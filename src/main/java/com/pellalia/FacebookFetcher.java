/*
 * Opens an artist's Facebook profile for a stored id when the background step reports success, and
 * otherwise shows a "No Facebook page found" toast. In both cases onPostExecute stops the busy
 * spinner afterwards. buildFacebookIntent chooses between the Facebook app and the browser for the
 * profile link.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

class FacebookFetcher extends AsyncTask<String, Void, Boolean>
{
	private String 				_artist;
	private String 				_id;
	private Activity 			_a;
	
	//////////////////////////////////////////////////////////////////////////
	FacebookFetcher(Activity a, String artist, String mbid)
	{
		_a = a;
		_artist = artist;
		_id = null;
	}

	//////////////////////////////////////////////////////////////////////////
	protected Boolean doInBackground(String...param)
	{
		return false;
	}

	//////////////////////////////////////////////////////////////////////////
	// RESULTS
	protected void onPostExecute(Boolean result)
	{
		if (result)
		{
			// The link is built from _id, so a true result is only meaningful once _id holds a
			// profile id.
			_openFacebook("https://www.facebook.com/profile.php?id=" + _id);
		}
		else
		{
			String s = "No Facebook page found for " + _artist;
			MonoContext.toastThis(_a, s, Toast.LENGTH_SHORT);
		}
		BusySpin.stop();
	}

	//////////////////////////////////////////////////////////////////////////
	private void _openFacebook(String url)
	{
		Intent intent = buildFacebookIntent(url);
        _a.startActivity(intent);
	}

	//////////////////////////////////////////////////////////////////////////
	// opens in the Facebook app when it is installed and enabled
	private static Intent buildFacebookIntent(String url) 
	{
	    Uri uri = Uri.parse(url);
	    try 
	    {
	    	// getApplicationInfo throws NameNotFoundException when the package is not installed;
	    	// that case is caught and the plain web link is kept.
	    	ApplicationInfo applicationInfo = MonoApp.getApp().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
	    	if (applicationInfo.enabled)
	    	{
	    		uri = Uri.parse("fb://facewebmodal/f?href=" + url);
	    	}
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	    	e.getMessage();
	    }
	    return new Intent(Intent.ACTION_VIEW, uri);
	}
}

/*
 * Looks up an artist's Twitter account in the background. Afterwards it either toasts that none
 * was found or opens the profile, then stops the busy spinner.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

class TwitterFetcher extends AsyncTask <String, Void, Boolean> {
	
	private Activity _a;
	private String _artist;
	private String _id;
	private String _name;
	
	TwitterFetcher(Activity activity, String artist,	String msg) {
		_a = activity;
		_artist = artist;		
		_id = null;
		_name = null;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// A null or empty artist, or unset monoKeys, reports failure.
		if (_artist==null || _artist.isEmpty()) return false;
		if (MonoApp.monoKeys == null) return false;

		return false;
	}
	
	@Override
    protected void onPostExecute(Boolean success) {

    	if (!success) {
    		String txt = "No Twitter handle found for " + _artist;
    		MonoContext.toastThis(_a, txt, Toast.LENGTH_SHORT);
    	} else {
			Intent intent = null;
			// getPackageInfo throws when the Twitter app is missing. Any exception here switches
			// to the web profile URL built from _name instead of the in-app link built from _id.
			try {
				PackageManager pm = MonoApp.getApp().getPackageManager();
			    pm.getPackageInfo("com.twitter.android", 0);
			    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + _id));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (Exception e) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + _name));
			}
			_a.startActivity(intent);
    	}
    	// The spinner stops on both the success and the failure path.
    	BusySpin.stop();
    }

}

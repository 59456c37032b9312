/*
 * Invisible activity: on a fresh launch it calls TrackPlayer.notifyPlayPause(false), then finishes
 * itself in every case. DelayedPlay is a TimerTask that, when fired, posts the same call to the
 * given activity's UI thread.
 */
package com.pellalia;

import android.app.Activity;
import android.os.Bundle;

import java.util.TimerTask;

public class MonoNotificationPlay extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on a fresh start; a recreation with saved state skips the call so it is not
		// repeated.
		if (savedInstanceState == null) {
			@SuppressWarnings("unused")
			String sview = this.getIntent().getStringExtra("type");
			TrackPlayer.notifyPlayPause(false);
		}
		finish();
	}

	// ------------------------------------------------------------------------
	// Inner Class
	// Toggles play/pause on the UI thread when the timer fires
	// ------------------------------------------------------------------------
	private class DelayedPlay extends TimerTask {
		Activity activity = null;
		public DelayedPlay (final Activity aActivity) {
			this.activity = aActivity;
		}
		public void run() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					TrackPlayer.notifyPlayPause(false);
			     }
			});
		}
	}//end private class DelayedPlay

}

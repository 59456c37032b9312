/*
 * Builds the ten-entry artist menu shown with MonoDiscActivity and routes its taps. _populateMenu
 * sets the display order. _processClick first calls _resetBackground on the tapped view. It then
 * either has the host share or forwards the tag with the host's artist and artist MBID to
 * MonoApp.processSlidingMenuClick.
 */
package com.pellalia;

import android.app.Activity;
import android.view.View;

public class SlidingMenuDisc extends SlidingMenuBase {
	@Override
	protected void _populateMenu(SlidingMenuAdapter adapter) {
		adapter.add(new SlidingMenuItem("Home", R.drawable.mlogo));
		adapter.add(new SlidingMenuItem("Share ..", R.drawable.share48));
		adapter.add(new SlidingMenuItem("Playlists", R.drawable.database));
		adapter.add(new SlidingMenuItem("Top Tracks", R.drawable.sc_lastfm48));
		adapter.add(new SlidingMenuItem("News", R.drawable.news));
		adapter.add(new SlidingMenuItem("Images", R.drawable.camera48));
		adapter.add(new SlidingMenuItem("Twitter", R.drawable.sc_twitter48));
		adapter.add(new SlidingMenuItem("Concerts", R.drawable.sc_songkick48));
		adapter.add(new SlidingMenuItem("Similar", R.drawable.sc_lastfm48));
		adapter.add(new SlidingMenuItem("Bio", R.drawable.bio));
	}

	@Override
	protected void _processClick(Activity activity, View itemView, SlidingMenuItem item) {
		_resetBackground(activity, itemView);
		// The cast runs before the tag test, so every tap, not only Share, needs a
		// MonoDiscActivity host; any other host throws ClassCastException.
		MonoDiscActivity sActivity = (MonoDiscActivity) activity;
		// Only "Share .." is handled locally; any other tag, for example "Bio", is forwarded.
		if (item.tag.equals("Share ..")) {
			sActivity.doShare();
		} else {
			MonoApp.processSlidingMenuClick(activity, item.tag, sActivity.getArtist(), sActivity.getArtistMBID());
		}
	}

}

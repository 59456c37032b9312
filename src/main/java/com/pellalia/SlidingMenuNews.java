/*
 * Builds the artist menu for MonoGoogleNewsActivity, which omits "News". After the background
 * reset, "Share .." calls the host's doShare. Other tags reach MonoApp.processSlidingMenuClick
 * with the host's artist and a null MBID.
 */
package com.pellalia;

import android.app.Activity;
import android.view.View;

public class SlidingMenuNews extends SlidingMenuBase {
	@Override
	protected void _populateMenu(SlidingMenuAdapter adapter) {
		adapter.add(new SlidingMenuItem("Home", R.drawable.mlogo));
		adapter.add(new SlidingMenuItem("Share ..", R.drawable.share48));
		adapter.add(new SlidingMenuItem("Playlists", R.drawable.database));
		adapter.add(new SlidingMenuItem("Top Tracks", R.drawable.sc_lastfm48));
		adapter.add(new SlidingMenuItem("Discography", R.drawable.disc));
		adapter.add(new SlidingMenuItem("Images", R.drawable.camera48));
		adapter.add(new SlidingMenuItem("Twitter", R.drawable.sc_twitter48));
		adapter.add(new SlidingMenuItem("Similar", R.drawable.sc_lastfm48));
		adapter.add(new SlidingMenuItem("Concerts", R.drawable.sc_songkick48));
		adapter.add(new SlidingMenuItem("Bio", R.drawable.bio));
	}

	@Override
	protected void _processClick(Activity activity, View itemView, SlidingMenuItem item) {
		_resetBackground(activity, itemView);
		// The cast precedes the tag test, so the host must be this news activity for every tap.
		MonoGoogleNewsActivity sActivity = (MonoGoogleNewsActivity) activity;
		if (item.tag.equals("Share ..")) {
			sActivity.doShare();
		} else {
			// Only the artist name is read from the news host; the MBID argument is passed as
			// null.
			MonoApp.processSlidingMenuClick(activity, item.tag, sActivity.getArtist(), null);
		}
	}

}

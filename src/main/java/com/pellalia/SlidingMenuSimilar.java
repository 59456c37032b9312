/*
 * Menu for MonoSimilarActivity that adds Home and Share on top of the home menu's source entries
 * and a Fanburst entry. Share is served by the host activity. Every other tap, Home included, goes
 * with the whole item and view to MonoApp.processSlidingHomeClick, not processSlidingMenuClick.
 */
package com.pellalia;

import android.app.Activity;
import android.view.View;

public class SlidingMenuSimilar extends SlidingMenuBase {

	@Override
	protected void _populateMenu(SlidingMenuAdapter adapter) {
        // Display order follows add order; here Billboard sits after Fanburst, whereas the home
        // menu places it after Last.fm.
        adapter.add(new SlidingMenuItem("Home", R.drawable.mlogo));
        adapter.add(new SlidingMenuItem("Share ..", R.drawable.share48));
		adapter.add(new SlidingMenuItem("Playlists ..", R.drawable.database));
		adapter.add(new SlidingMenuItem("Top Tracks ..", R.drawable.mlogo48));
		adapter.add(new SlidingMenuItem("Top Artists ..", R.drawable.mlogo48));
		adapter.add(new SlidingMenuItem("Search ..", R.drawable.mlogo48));
		adapter.add(new SlidingMenuItem("Songkick ..", R.drawable.sc_songkick48));
		adapter.add(new SlidingMenuItem("YouTube ..", R.drawable.sc_youtube48));
		adapter.add(new SlidingMenuItem("Last.fm ..", R.drawable.sc_lastfm48));
		adapter.add(new SlidingMenuItem("Spotify ..", R.drawable.sc_spotify48));
		adapter.add(new SlidingMenuItem("SoundCloud ..", R.drawable.sc_soundcloud48));
		adapter.add(new SlidingMenuItem("Hype Machine ..", R.drawable.sc_hypem48));
		adapter.add(new SlidingMenuItem("Device ..", R.drawable.file48));
		adapter.add(new SlidingMenuItem("Subsonic ..", R.drawable.subsonic48));
		adapter.add(new SlidingMenuItem("Fanburst ..", R.drawable.fanburst48));
		adapter.add(new SlidingMenuItem("Billboard ..", R.drawable.sc_billboard48));
		adapter.add(new SlidingMenuItem("By Genre ..", R.drawable.mlogo48));

		// The same four app-level entries that close the home menu.
		adapter.add(new SlidingMenuItem("Account", R.drawable.cloud));
		adapter.add(new SlidingMenuItem("Music Config", R.drawable.settings));
		adapter.add(new SlidingMenuItem("About", R.drawable.info48));
		adapter.add(new SlidingMenuItem("Privacy Policy", R.drawable.lock));	}

	@Override
	protected void _processClick(Activity activity, View itemView, SlidingMenuItem item) {
		_resetBackground(activity, itemView);
		// The cast runs for every tap, so the host must be a MonoSimilarActivity even when the tap
		// is only delegated.
		MonoSimilarActivity sActivity = (MonoSimilarActivity) activity;
		if (item.tag.equals("Share ..")) {
			sActivity.doShare();
		} else {
			// Only the item and its view are passed, so no artist or MBID reaches MonoApp from
			// this menu.
			MonoApp.processSlidingHomeClick(activity, itemView, item);	
		}
	}

}

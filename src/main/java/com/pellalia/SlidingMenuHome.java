/*
 * Builds the home sliding menu and hands every tap to MonoApp.processSlidingHomeClick after
 * _resetBackground on the tapped view. No cast is made, so this menu runs under any Activity. The
 * whole item and its view are passed on rather than only the tag.
 */
package com.pellalia;

import android.app.Activity;
import android.view.View;

public class SlidingMenuHome extends SlidingMenuBase {

	@Override
	protected void _populateMenu(SlidingMenuAdapter adapter) {
		// Fourteen source entries come first, each label ending in " ..", and they appear in the
		// order they are added.
		adapter.add(new SlidingMenuItem("Playlists ..", R.drawable.database));
		adapter.add(new SlidingMenuItem("Top Tracks ..", R.drawable.mlogo48));
		adapter.add(new SlidingMenuItem("Top Artists ..", R.drawable.mlogo48));
		adapter.add(new SlidingMenuItem("Search ..", R.drawable.mlogo48));
		adapter.add(new SlidingMenuItem("Songkick ..", R.drawable.sc_songkick48));
		adapter.add(new SlidingMenuItem("YouTube ..", R.drawable.sc_youtube48));
		adapter.add(new SlidingMenuItem("Last.fm ..", R.drawable.sc_lastfm48));
		adapter.add(new SlidingMenuItem("Billboard ..", R.drawable.sc_billboard48));
		adapter.add(new SlidingMenuItem("Spotify ..", R.drawable.sc_spotify48));
		adapter.add(new SlidingMenuItem("SoundCloud ..", R.drawable.sc_soundcloud48));
		adapter.add(new SlidingMenuItem("Hype Machine ..", R.drawable.sc_hypem48));
		adapter.add(new SlidingMenuItem("Device ..", R.drawable.file48));
		adapter.add(new SlidingMenuItem("Subsonic ..", R.drawable.subsonic48));
		adapter.add(new SlidingMenuItem("By Genre ..", R.drawable.mlogo48));

		// Four app-level entries follow the sources: account, music configuration, about and
		// privacy policy.
		adapter.add(new SlidingMenuItem("Account", R.drawable.cloud));
		adapter.add(new SlidingMenuItem("Music Config", R.drawable.settings));
		adapter.add(new SlidingMenuItem("About", R.drawable.info48));
		adapter.add(new SlidingMenuItem("Privacy Policy", R.drawable.lock));
	}

	@Override
	protected void _processClick(Activity activity, View itemView, SlidingMenuItem item) {
		_resetBackground(activity, itemView);
		// This class special-cases no tag; MonoApp decides what each item opens.
		MonoApp.processSlidingHomeClick(activity, itemView, item);
	}

}

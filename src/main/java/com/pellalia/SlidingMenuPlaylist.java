/*
 * Menu for the playlist screen that handles each tap itself instead of delegating to MonoApp.
 * Navigation entries build an Intent and call startActivity. Action entries cast the host to
 * MonoPlaylistActivity and call its share, copy or save method.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class SlidingMenuPlaylist extends SlidingMenuBase {

	@Override
	protected void _populateMenu(SlidingMenuAdapter adapter) {
		adapter.add(new SlidingMenuItem("Home", R.drawable.mlogo));
		adapter.add(new SlidingMenuItem("Share Playlist", R.drawable.share48));
		adapter.add(new SlidingMenuItem("Show Clipboard", R.drawable.clipboard));
		adapter.add(new SlidingMenuItem("To Clipboard", R.drawable.clipboard));
		adapter.add(new SlidingMenuItem("Save Playlist", R.drawable.cloud));
		adapter.add(new SlidingMenuItem("Settings", R.drawable.settings));
	}

	@Override
	protected void _processClick(Activity activity, View itemView, SlidingMenuItem item) {
		_resetBackground(activity, itemView);
		// Tags are tested against the six labels added above; a tag matching none falls through
		// and nothing happens.
		if (item.tag.equals("Home")) {
			// Home, Show Clipboard and Settings never cast the host, so they work from any
			// Activity.
			Intent i  = new Intent(activity, MonoHomeActivity.class);
			i.putExtra("artist", "");
			startActivity(i);
		} else if (item.tag.equals("Share Playlist")) { 
			 MonoPlaylistActivity pActivity = (MonoPlaylistActivity) activity;
			 pActivity.doShare(); 
	    } else if (item.tag.equals("Show Clipboard")) { 
			// Starts a new MonoPlaylistActivity carrying a "ptype" extra of "clipboard", rather
			// than acting on the current instance.
			Intent i  = new Intent(activity, MonoPlaylistActivity.class);
			i.putExtra("ptype", "clipboard");
			startActivity(i);
	    } else if (item.tag.equals("To Clipboard")) { 
			 // This cast, like those in the share and save branches, throws ClassCastException if
			 // the host is not a MonoPlaylistActivity.
			 MonoPlaylistActivity pActivity = (MonoPlaylistActivity) activity;
			 pActivity.copyToMainPlaylist();	
	    } else if (item.tag.equals("Save Playlist")) {
			MonoPlaylistActivity pActivity = (MonoPlaylistActivity) activity;
			pActivity.savePlaylist();
		} else if (item.tag.equals("Settings")) {
			Intent i  = new Intent(activity, MonoMusicConfigActivity.class);
			startActivity(i);
		}
	}

}

/*
 * Three-entry menu used by venue and location event screens. Share is sent to whichever host type
 * is present. Home and Playlists go to MonoApp.processSlidingMenuClick with null artist and MBID.
 */
package com.pellalia;

import android.app.Activity;
import android.view.View;

public class SlidingMenuLocEvents extends SlidingMenuBase {
	@Override
	protected void _populateMenu(SlidingMenuAdapter adapter) {
		adapter.add(new SlidingMenuItem("Home", R.drawable.mlogo));
		adapter.add(new SlidingMenuItem("Share ..", R.drawable.share48));
		adapter.add(new SlidingMenuItem("Playlists", R.drawable.database));
	}

	@Override
	protected void _processClick(Activity activity, View itemView, SlidingMenuItem item) {
		_resetBackground(activity, itemView);
		if (item.tag.equals("Share ..")) {
			// Any host that is not a MonoVenueActivity is cast to MonoEventLocActivity, so a third
			// host type would throw ClassCastException.
			if (activity instanceof MonoVenueActivity) ((MonoVenueActivity) activity).doShare();
			else ((MonoEventLocActivity) activity).doShare();
		} else {
			MonoApp.processSlidingMenuClick(activity, item.tag, null, null);
		}
	}

}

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
		// The cast is needed only for doShare, but it runs for every click.
		MonoEventLocActivity sActivity = (MonoEventLocActivity) activity;
		if (item.tag.equals("Share ..")) {
			sActivity.doShare();
		} else {
			// Artist and MBID are always null from this menu.
			MonoApp.processSlidingMenuClick(activity, item.tag, null, null);
		}
	}

}

/*
 * Biography menu with ten entries. A click goes either to the host's share action or to
 * MonoApp.processSlidingMenuClick, along with the artist and its MBID taken from the host.
 */
package com.pellalia;

import android.app.Activity;
import android.view.View;

// Biography dedicated sliding menu
public class SlidingMenuBios extends SlidingMenuBase
{
    // populate menu by derived classes
    @Override
    protected void _populateMenu(SlidingMenuAdapter adapter)
    {
        adapter.add(new SlidingMenuItem("Home", R.drawable.mlogo));
        adapter.add(new SlidingMenuItem("Share ..", R.drawable.share48));
        adapter.add(new SlidingMenuItem("Playlists", R.drawable.database));
        adapter.add(new SlidingMenuItem("Top Tracks", R.drawable.sc_lastfm48));
        adapter.add(new SlidingMenuItem("News", R.drawable.news));
        adapter.add(new SlidingMenuItem("Discography", R.drawable.disc));
        adapter.add(new SlidingMenuItem("Images", R.drawable.camera48));
        adapter.add(new SlidingMenuItem("Twitter", R.drawable.sc_twitter48));
        adapter.add(new SlidingMenuItem("Similar", R.drawable.sc_lastfm48));
        adapter.add(new SlidingMenuItem("Concerts", R.drawable.sc_songkick48));
    }

    // click processing by derived class
    @Override
    protected void _processClick(Activity activity, View view, SlidingMenuItem item)
    {
        // The row reset is scheduled first. The host must be a MonoBioActivity because of the
        // cast. Tags must match the populated text exactly, "Share .." included; any other entry,
        // e.g. "Top Tracks", goes to processSlidingMenuClick.
        _resetBackground(activity, view);
        MonoBioActivity bioact = (MonoBioActivity)activity;
        if (item.tag.equals("Share .."))
            bioact.doShare();
        else
            MonoApp.processSlidingMenuClick(activity, item.tag, bioact.getArtist(), bioact.getArtistMBID());
    }
}

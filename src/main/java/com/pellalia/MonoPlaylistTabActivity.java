/*
 * Hosts two playlist tabs in a FragmentTabHost. Both tabs are built from MonoPlaylistDBActivity
 * and differ only in a "type" argument of "Mine" or "Public". Once the tabs exist their titles are
 * shrunk. The action bar menu opens home, playlist actions, music settings, the account screen or
 * the overflow menu.
 */
package com.pellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

public class MonoPlaylistTabActivity extends AppCompatActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MonoApp.initActivity(MonoPlaylistTabActivity.this);
		if (savedInstanceState == null) {
			Intent intent = getIntent();
            if (intent != null) intent.getStringExtra("type");
		}

		setContentView(R.layout.playlistdb2);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		MonoContext.configActionBar(this, "Playlists");

		FragmentTabHost mTabHost = findViewById(android.R.id.tabhost);

        // setup must come before any addTab, since it binds the host to this activity's fragment
        // manager and the realtabcontent container that holds each tab's fragment.
        mTabHost.setup( this, getSupportFragmentManager(), R.id.realtabcontent );

            _addTab( mTabHost, MonoPlaylistDBActivity.class, "MY\nPLAYLISTS", "Mine" );
            _addTab( mTabHost, MonoPlaylistDBActivity.class, "PUBLIC\nPLAYLISTS", "Public" );
		
		// Runs after both tabs are added so every indicator view exists; 12 is in scaled pixels.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = mTabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextSize(12);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MonoApp.spotify_requestcode)
			MonoApp.onSpotifyResult( resultCode, data );
	}

	/**
	 * The tab ID doubles as its label, so the "\n" splits it over two lines. type goes into the
	 * Bundle handed to the tab's fragment, and a null type passes no arguments.
	 */
	private void _addTab(FragmentTabHost mTabHost, Class<?> cls, String tabID,
			String type) {
		Bundle bundle = null;
		if (type != null) {
			bundle = new Bundle();
			bundle.putString("type", type);
		}
		mTabHost.addTab(mTabHost.newTabSpec(tabID).setIndicator(tabID), cls,
				bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.playlisttabmenu, menu);
		MonoApp.setupChromecastMenu( this, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent( this, MonoHomeActivity.class );
                intent.putExtra( "artist", "" );
				startActivity(intent);
				break;
			case R.id.item_playlistdb:
				MonoApp.showPlaylistActionMenu( this, findViewById( R.id.item_playlistdb ) );
				break;
			case R.id.item_musicconfig:
				startActivity(new Intent( this, MonoMusicConfigActivity.class ));
				break;
			case R.id.item_account:
				startActivity(new Intent( this, MonoIntroActivity.class ));
				break;
			case R.id.item_overflow:
				MonoApp.showHomeOverflowMenu( this, findViewById( R.id.item_playlistdb ), true );
				break;
		}
		// Returns true for every item, including ones no case handles.
		return true;
	}
}

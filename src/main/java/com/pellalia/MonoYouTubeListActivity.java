/*
 * Lists the YouTube videos of the playlist's current track through YouTubeListFragment, which gets
 * the track back via getTrack. Choosing a video opens MonoYouTubeActivity with the same playlist
 * and that video, and the busy spinner its caller started is stopped here.
 */
package com.pellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MonoYouTubeListActivity extends AppCompatActivity
	implements YouTubeListFragment.YouTubeListFragmentListener {

	private YouTubeListFragment _youtubelist;
	private MonoPlaylist		_playlist;
	private TextView			_theInfo;
	private Track 				_track;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		MonoApp.initActivity(this);
		
		// Stops the spinner started by the activity that launched this one.
		BusySpin.stop(); // just in case...
		
		Bundle extras = getIntent().getExtras();
		// The "pos" extra sent by MonoYouTubeActivity is not read; the track comes from the
		// playlist's own position.
		_playlist = extras.getParcelable("playlist");
		// idiot check...
		if (_playlist == null) return;
				
		// getTrack hands this track to the fragment.
		_track = _playlist.getTrackAtCurPos();
		
		setContentView(R.layout.youtubelist);
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		MonoContext.configActionBar(this, "YouTube Videos");

		_theInfo = (TextView) findViewById(R.id.trackinfo);
		if (_theInfo != null)
			_theInfo.setText(_track.getArtist() + ": " + _track.getTitle());
		
		_youtubelist = 
				(YouTubeListFragment) getFragmentManager().findFragmentById(R.id.youtubelist);
		
		if (_youtubelist != null) _youtubelist.isInLayout();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.youtubelistmenu, menu);
		
		MonoApp.setupChromecastMenu(this, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent homeintent = new Intent(MonoYouTubeListActivity.this, MonoHomeActivity.class);
				homeintent.putExtra("artist", "");
				startActivity(homeintent);
				break;
				
				
	    	case R.id.item_artistaction:
	    		MonoApp.showArtistActionMenu(this, this.findViewById(R.id.item_artistaction), 
	    				_track.getArtist(), _track.getArtistMbid());
	    		break;
	    		
		}
		
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		MonoApp.reinitialize(this);

		// Also stops a spinner left over from onVideoSelected when returning here, then refreshes
		// the list.
		BusySpin.stop(); // just in case...
		
		if (_youtubelist != null) {
			_youtubelist.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onVideoSelected(MonoVideo video) {
		Intent intent = new Intent(this,  MonoYouTubeActivity.class);
		intent.putExtra("playlist", _playlist);
		intent.putExtra("video",  video);
		BusySpin.start(this);
		startActivity(intent);
	}

	@Override
	public Track getTrack() {
		return _track;
	}
}

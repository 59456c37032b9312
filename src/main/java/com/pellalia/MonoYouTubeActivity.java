/*
 * Plays YouTube videos for the tracks of a playlist handed over by another activity. The prev and
 * next buttons step between tracks, and the up and down buttons step between a track's candidate
 * videos. onCreate restores or reads the playlist and current video, pre-fetches video lists for
 * the neighbouring tracks and starts player initialization; once the player reports success,
 * _loadVideo plays the current video and refreshes the title, description and counters. When a
 * position has no video, _loadVideo schedules a one-second DelayedSkip in the same direction,
 * chaining until a video turns up or an end of the playlist is hit. Player callbacks keep the play
 * icon in step, advance on video end and drive the fullscreen layout.
 */
package com.pellalia;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MonoYouTubeActivity extends YouTubeBaseActivity
	implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener,
	YouTubePlayer.PlaybackEventListener, YouTubePlayer.OnFullscreenListener, VideoIDFetcherListener,
	YouTubeDataFetcherListener
{
	/**
	 * Tells _loadVideo what to do when the requested video is null: skip forward, skip back, or
	 * stop.
	 */
	private enum DoNext {
		GETNEXT,
		GETPREV,
		DONOTHING
	}
	
	/**
	 * Shared with the list and playlist activities through intent extras and saved state; its
	 * position is the current track.
	 */
	private MonoPlaylist				_playlist;
	/**
	 * The video last passed to _loadVideo; read by share, the YouTube launch and state saving.
	 */
	private MonoVideo					_playingVideo;
	private TextView					_title;
	private YouTubePlayerView			_ytpv;
	/**
	 * Null until onInitializationSuccess, so every use checks it first.
	 */
	private YouTubePlayer				_ytp;
	private WebView						_description;
	private ImageView					_t_prev, _t_play, _t_next, _t_up, _t_down, _t_playlist, _t_videolist;
	private TextView					_t_tracknum;
	private TextView					_t_videonum;
	/**
	 * Set only by onFullscreen and read by _doLayout.
	 */
	private Boolean						_fullScreen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MonoApp.initActivity(this);
		TrackPlayer.pause();
		
		// The UI must exist before the state below is restored, because _setTitle and _description
		// are used there.
		_initializeUI();
		
		_playlist = null;
		_fullScreen = false;
		
		// back from other activities?
		if (savedInstanceState != null) {
			// The restore path keeps the saved position and video and does no neighbour pre-fetch.
			_playlist = savedInstanceState.getParcelable("playlist");
			_playingVideo = savedInstanceState.getParcelable("video");
			_setTitle(_playingVideo);
			if (_description != null && _playingVideo != null) {
				_description.loadData(
						MonoApp.getApp().prepHtmlTextForWebView(_playingVideo.getDesc(), true), 
						"text/html", "utf-8");
			}
		}
		else {
			// we were provided context info in a preceding activity...
			Intent intent = getIntent();
			if (intent != null) {
				_playlist = intent.getParcelableExtra("playlist");
				if (_playlist != null) {
					_playingVideo = intent.getParcelableExtra("video");
					// A position of -1 counts as unset and becomes the first track, so getPos is
					// non-negative from here on.
					if (_playlist.getPos() == -1) _playlist.setPos(0);
					// Without an explicitly chosen video, the playlist supplies the one for the
					// current position, which may itself be null.
					if (_playingVideo == null)
						_playingVideo = _playlist.getYouTubeVideoAtPos(_playlist.getPos());
					Track track = _playlist.getTrackAtCurPos();
					if (track != null) {
						track.setChosenVideo(_playingVideo);
					}
					// Pre-fetches both neighbours so prev and next have videos ready; at position
					// 0 this also asks for -1, which is ignored whenever getTrackAtPos gives null.
					_fetchYouTubeVideosAtPos(_playlist.getPos() + 1);
					_fetchYouTubeVideosAtPos(_playlist.getPos() - 1);
				}
			}
		}
		
		// Without keys the player never initializes, so _ytp stays null and only the UI side of
		// _loadVideo runs.
		if (MonoApp.monoKeys != null)
			_ytpv.initialize(MonoApp.monoKeys.youtubeapi,  this);
	}
	
	/**
	 * Shows "artist - track" for the video, or a placeholder when there is none.
	 */
	private void _setTitle(MonoVideo video) {
		if (video != null) {
			String title = video.getArtist() + " - " + video.getTrack();
			_title.setText(title);
		}
		else
			_title.setText("No Video Selected");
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
	public void onResume() {
		super.onResume();
		MonoApp.reinitialize(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.youtubeplayermenu, menu);
		
		MonoApp.setupChromecastMenu(this, menu);
		
		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true below, including ids not handled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent homeintent = new Intent(this, MonoHomeActivity.class);
			homeintent.putExtra("artist", "");
			startActivity(homeintent);
			break;
			
    	case R.id.item_youtubeaction:
    		_launchYouTube();
    		break;
    		
    	case R.id.item_share:
    		_doShare();
    		break;
		}
		
		return true;
	}

	/**
	 * Does nothing without a playing video; builds a watch URL from the video's ID and adds the
	 * user's alias to the shared text.
	 */
	private void _doShare() {
		if (_playingVideo != null) {
			String uuid = _playingVideo.getID();
			String url = "http://www.youtube.com/watch?v=" + uuid;
			String intro = "Video Posted from Mono";
			String trailer = 
				url + " \n\nPosted by '" + MonoApp.getAlias() + "' on Mono \nhttp://app-home.example";
			MonoApp.share(this, intro, trailer, null);
		}
	}
	
	/**
	 * Starts a background VideoFetcherV3 only when the track at pos has no videos yet, so once
	 * videos are present repeated calls do nothing. Requires _playlist to be non-null; this
	 * activity is passed as the listener.
	 */
	private void _fetchYouTubeVideosAtPos(int pos) {
		Track track = _playlist.getTrackAtPos(pos);
		if (track != null) {
			ArrayList<MonoVideo> videos = track.getVideos();
			if ((videos == null) || (videos.size() == 0)) {
				VideoFetcherV3 fetcher = 
					new VideoFetcherV3(track, null, this);
				fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	private void _initializeUI() {
		this.setContentView(R.layout.youtubeplayer);
		
		// Fades this activity in.
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		_title = (TextView) findViewById(R.id.title);
		
		ImageView logo = (ImageView) findViewById(R.id.mlogo);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchintent = new Intent(MonoYouTubeActivity.this, MonoHomeActivity.class);
				launchintent.putExtra("artist", "");
				MonoYouTubeActivity.this.startActivity(launchintent);
			}
		});
		
		_ytpv = (YouTubePlayerView) findViewById(R.id.youtubeplayer);
		
		_description = (WebView) findViewById(R.id.desc);
		_description.getSettings().setDefaultFontSize(12);
		_description.setBackgroundColor(Color.parseColor("#000000"));
		
		// In landscape, the player gets all the layout weight and the description gets weight 0
		// and height 0, so it collapses. This matches the landscape branch of
		// _setVideoAndTextHeights.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
			_ytpv.setLayoutParams(plp);
			
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
			_description.setLayoutParams(mlp);
		}
		
		_t_play = (ImageView) findViewById(R.id.t_play);
		_t_prev = (ImageView) findViewById(R.id.t_prev);
		_t_next = (ImageView) findViewById(R.id.t_next);
		
		_t_up   = (ImageView) findViewById(R.id.up);
		_t_down = (ImageView) findViewById(R.id.down);
		
		_t_playlist = (ImageView) findViewById(R.id.playlist);
		_t_videolist = (ImageView) findViewById(R.id.videolist);
		
		_t_tracknum = (TextView) findViewById(R.id.tracknum);
		_t_videonum = (TextView) findViewById(R.id.videonum);
				
		_t_play.setOnClickListener(null);
		_t_play.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				_togglePlayButton();
			}
		});
		
		_t_prev.setOnClickListener(null);
		_t_prev.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the pressed image, and a new Timer restores the normal image after 500 ms
				// through UpdateButtonImage; each click creates its own Timer.
				_t_prev.setImageResource(R.drawable.t_prev_h1);
				Timer t = new Timer();
				t.schedule(new UpdateButtonImage(MonoYouTubeActivity.this, _t_prev, R.drawable.t_prev), 500);
				_prev();
			}
		});
		
		_t_next.setOnClickListener(null);
		_t_next.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				_t_next.setImageResource(R.drawable.t_next_h1);
				Timer t = new Timer();
				t.schedule(new UpdateButtonImage(MonoYouTubeActivity.this, _t_next, R.drawable.t_next), 500);
				_next();
			}
		});
		
		_t_up.setOnClickListener(null);
		_t_up.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				_t_up.setImageResource(R.drawable.up_h);
				Timer t = new Timer();
				t.schedule(new UpdateButtonImage(MonoYouTubeActivity.this, _t_up, R.drawable.t_up2), 500);
				_up();
			}
		});
		
		_t_down.setOnClickListener(null);
		_t_down.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				_t_down.setImageResource(R.drawable.down_h);
				Timer t = new Timer();
				t.schedule(new UpdateButtonImage(MonoYouTubeActivity.this, _t_down, R.drawable.t_down2), 500);
				_down();
			}
		});
		
		_t_playlist.setOnClickListener(null);
		_t_playlist.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				_toPlaylist();
			}
		});
		
		_t_videolist.setOnClickListener(null);
		_t_videolist.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				_toVideoList();
			}
		});
	}

	/**
	 * Flashes the playlist button and opens the playlist activity with the current playlist.
	 */
	private void _toPlaylist() {
		_t_playlist.setImageResource(R.drawable.playlistcircle_h);
		Timer t = new Timer();
		t.schedule(new UpdateButtonImage(MonoYouTubeActivity.this, _t_playlist, R.drawable.playlistcircle), 500);
		MonoApp.startMonoPlaylistActivity(_playlist);
	}
	
	/**
	 * Hands the playlist and current position to the list activity. The busy spinner started here
	 * is stopped by that activity in onCreate and onResume.
	 */
	private void _toVideoList() {
		if (_playlist == null) return;
		_t_videolist.setImageResource(R.drawable.youtubematblur);
		Timer t = new Timer();
		t.schedule(new UpdateButtonImage(MonoYouTubeActivity.this, _t_videolist, R.drawable.youtubemat), 500);
		Intent intent = new Intent(this, MonoYouTubeListActivity.class);
		intent.putExtra("playlist",  _playlist);
		intent.putExtra("pos", _playlist.getPos());
		BusySpin.start(this);
		startActivity(intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the player/description weights for the new orientation.
		_setVideoAndTextHeights();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/*
	 * Passivation...
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		// Stored under the same keys that onCreate and onRestoreInstanceState read back.
		outState.putParcelable("playlist", _playlist);
		outState.putParcelable("video", _playingVideo);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);

	    // Reassigns the same values onCreate already read from this bundle.
	    _playlist = savedInstanceState.getParcelable("playlist");
	    _playingVideo = savedInstanceState.getParcelable("video");
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		Toast.makeText(this,  "Initialization Fail", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		_ytp = player;
		// With the custom layout flag, the activity lays out fullscreen itself through
		// onFullscreen and _doLayout.
		_ytp.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		_ytp.setShowFullscreenButton(true);
		_ytp.setOnFullscreenListener(this);
		_ytp.setPlayerStateChangeListener(this);
		_ytp.setPlaybackEventListener(this);
		
		// When the player restored its own state the video is not reloaded; otherwise GETNEXT
		// makes a missing video skip forward.
		if (!wasRestored) {
			_loadVideo(_playingVideo, DoNext.GETNEXT);
		}
	}

	/**
	 * Moves back one track, clamped at 0. For example, at position 0, pos goes to -1 and then back
	 * to 0, and track 0 is reloaded with DONOTHING, so a missing video there ends any skipping.
	 * The fetch for pos - 1 stays one track ahead in the direction of travel.
	 */
	private void _prev() {
		if (_playlist == null) return;
		int pos = _playlist.getPos() - 1;
		if (pos < 0) pos = 0;
		_fetchYouTubeVideosAtPos(pos - 1);
		_playlist.setPos(pos);
		MonoVideo video = _playlist.getYouTubeVideoAtPos(pos);
		if (pos == 0)
			_loadVideo(video, DoNext.DONOTHING);
		else
			_loadVideo(video, DoNext.GETPREV);
	}
	
	/**
	 * Moves forward one track, clamped to the last index. For example, with 5 tracks at position
	 * 4, pos 5 becomes 4 and loads with DONOTHING. With no tracks, pos becomes -1, which equals
	 * size - 1, so the DONOTHING branch is taken.
	 */
	private void _next() {
		if (_playlist == null) return;
		int pos = _playlist.getPos() + 1;
		if (pos >= _playlist.getTracks().size())
			pos = _playlist.getTracks().size() - 1;
		_fetchYouTubeVideosAtPos(pos + 1);
		_playlist.setPos(pos);
		if (pos == _playlist.getTracks().size() - 1)
			_loadVideo(_playlist.getYouTubeVideoAtPos(pos), DoNext.DONOTHING);
		else
			_loadVideo(_playlist.getYouTubeVideoAtPos(pos), DoNext.GETNEXT);
	}
	
	/**
	 * Waits one second before moving, so a run of tracks without videos is crossed one step per
	 * second.
	 */
	private void _delayedSkip(DoNext direction) {
		Timer t = new Timer();
		t.schedule(this.new DelayedSkip(this, direction), 1000);
	}
	
	/**
	 * Runs on the Timer's thread and hops to the UI thread, because _next and _prev touch views.
	 * Any direction other than GETNEXT goes back; DONOTHING never gets here because _loadVideo
	 * filters it out.
	 */
	private class DelayedSkip extends TimerTask {
		private MonoYouTubeActivity _activity;
		private DoNext _direction;
		
		DelayedSkip(MonoYouTubeActivity activity, DoNext direction) {
			_activity = activity;
			_direction = direction;
		}
		@Override
		public void run() {
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					if (_direction == DoNext.GETNEXT)
						_activity._next();
					else
						_activity._prev();
				}
			});
		}
	}
	
	/**
	 * Switches to the current track's prior video; a null result uses GETNEXT, so it skips to the
	 * next track after a second.
	 */
	private void _up() {
		if (_playlist == null) return;
		Track track = _playlist.getTrackAtCurPos();
		if (track == null) return;
		MonoVideo video = track.getPriorVideo();
		_loadVideo(video, DoNext.GETNEXT);
	}

	/**
	 * Same as _up but with the track's next video.
	 */
	private void _down() {
		if (_playlist == null) return;
		Track track = _playlist.getTrackAtCurPos();
		if (track == null) return;
		MonoVideo video = track.getNextVideo();
		_loadVideo(video, DoNext.GETNEXT);
	}

	/**
	 * Central step for every navigation: records the video, plays it if the player exists, and
	 * refreshes the title, description and counters. A null video triggers a delayed skip unless
	 * the direction is DONOTHING.
	 */
	private void _loadVideo(MonoVideo video, DoNext direction) {
		if (video != null) {
			_playingVideo = video;
			if (_ytp != null) _ytp.loadVideo(_playingVideo.getID());
			
			_setTitle(video);
			
			// Details not fetched yet: clear the old description and fetch in the background;
			// YouTubeDataFetchComplete fills it in later.
			if (!video.getDataFetched()) {
				_description.loadData("", "text/html", "utf-8");
				YouTubeDataFetcherV3 fetcher = new YouTubeDataFetcherV3(video, this);
				fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				if (_description != null) {
					_description.loadData(
							MonoApp.getApp().prepHtmlTextForWebView(video.getDesc(), true), 
							"text/html", "utf-8");
				}
			}
			
			if (_playlist != null) {
				// Counters are 1-based and padded by %2d; for example, position 2 of 12 tracks
				// shows "T: 3/12".
				String tracknum = String.format(Locale.US, "T:%2d/%2d", 
						_playlist.getPos() + 1, _playlist.getTracks().size());
				_t_tracknum.setText(tracknum);
				Track track = _playlist.getTrackAtCurPos();
				String videonum;
				// Shown when the playlist has no track at its current position.
				if (track == null)
					videonum = "V:00/00";
				else
					videonum = String.format(Locale.US, "V:%2d/%2d", 
						track.getVideoPos(video) + 1, track.getVideoListSize());
				_t_videonum.setText(videonum);
			}
		}
		else 
			if (direction != DoNext.DONOTHING) _delayedSkip(direction);
	}

	/**
	 * Flashes the opposite icon and toggles playback. The onPaused and onPlaying callbacks also
	 * set the icon once the player reacts.
	 */
	private void _togglePlayButton() {
		if (_ytp != null) {
			if (_ytp.isPlaying()) {
				_playButtonToPlay();
				_ytp.pause();
			}
			else {
				_playButtonToPause();
				_ytp.play();
			}
		}
	}

	/**
	 * Briefly shows the highlighted pause image, then settles on the play icon after 500 ms.
	 */
	private void _playButtonToPlay() {
		_t_play.setImageResource(R.drawable.t_pause_h1);
		Timer t = new Timer();
		t.schedule(new UpdateButtonImage(MonoYouTubeActivity.this, _t_play, R.drawable.t_play), 500);
	}

	/**
	 * Briefly shows the highlighted play image, then settles on the pause icon after 500 ms.
	 */
	private void _playButtonToPause() {
		_t_play.setImageResource(R.drawable.t_play_h1);
		Timer t = new Timer();
		t.schedule(new UpdateButtonImage(MonoYouTubeActivity.this, _t_play, R.drawable.t_pause), 500);
	}
	
	private void _launchYouTube() {
		if (_playingVideo == null) return;
		// Uses the vnd.youtube scheme so an app handling it opens the video; startActivity throws
		// ActivityNotFoundException if none does.
		String url = "vnd.youtube:" + _playingVideo.getID();
		Intent myintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(myintent);
	}

	/*
	 * 
	 * PlayerStateChangeListener Overrides...
	 * 
	 */
	@Override
	public void onAdStarted() {
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason arg0) {
	}

	@Override
	public void onLoaded(String arg0) {
	}

	@Override
	public void onLoading() {
	}

	@Override
	public void onVideoEnded() {
		// Auto-advances; on the last track, _next clamps the position and reloads the same video.
		_next();
	}

	@Override
	public void onVideoStarted() {
	}

	
	/*
	 * 
	 * PlaybackEventListener Overrides...
	 * 
	 */
	@Override
	public void onBuffering(boolean arg0) {
	}

	@Override
	public void onPaused() {
		// Keeps the play icon in step when playback pauses or stops outside the buttons.
		_playButtonToPlay();
	}

	@Override
	public void onPlaying() {
		_playButtonToPause();
	}

	@Override
	public void onSeekTo(int arg0) {
	}

	@Override
	public void onStopped() {
		_playButtonToPlay();
	}

	@Override
	public void videoFetchComplete(Track track) {
		// no-op!
	}

	@Override
	public void YouTubeDataFetchComplete(MonoVideo video) {
		if (_description != null) {
			_description.loadData(MonoApp.getApp().prepHtmlTextForWebView(video.getDesc(), true), 
					"text/html", "utf-8");
		}
	}
	
	@Override
	public void onFullscreen(boolean fullScreen) {
		_fullScreen = fullScreen;
		// Hides or restores the surrounding views to match the player's fullscreen state.
		_doLayout();
	}

	/**
	 * Applies the visibility to the description, transport buttons and counters; the title and
	 * logo are not affected.
	 */
	private void _setOtherViews(int visibility) {
		_description.setVisibility(visibility);
		_t_prev.setVisibility(visibility);
		_t_play.setVisibility(visibility);
		_t_next.setVisibility(visibility);
		_t_up.setVisibility(visibility);
		_t_down.setVisibility(visibility);
		_t_playlist.setVisibility(visibility);
		_t_videolist.setVisibility(visibility);
		_t_tracknum.setVisibility(visibility);
		_t_videonum.setVisibility(visibility);
	}
	
	private void _doLayout() {
		LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams)_ytpv.getLayoutParams();
		if (_fullScreen) {
			// In fullscreen, the other views are GONE and the player fills its parent.
			_setOtherViews(View.GONE);
			playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			playerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
		}			
		else {
			playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			_setOtherViews(View.VISIBLE);
			// Leaving fullscreen replaces the player's params with the orientation-dependent
			// weights.
			_setVideoAndTextHeights();
		}	
	}
	
	/**
	 * Sets layout weights with height 0, so the weights divide the free vertical space. Landscape
	 * gives everything to the player; portrait splits it 60/40.
	 */
	private void _setVideoAndTextHeights() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
			_ytpv.setLayoutParams(plp);
			
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
			_description.setLayoutParams(mlp);
		}
		else {
			LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, .6f);
			_ytpv.setLayoutParams(plp);
			
			// If the window manager or display is missing, the description keeps its previous
			// params.
			WindowManager wm = getWindowManager();
			if (wm != null) {
				Display disp = wm.getDefaultDisplay();
				if (disp != null) {				
					DisplayMetrics dm = new DisplayMetrics();
					disp.getMetrics(dm);
					LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 0, .4f);
					// Converts 15 dp to pixels; at a density of 2.0 that is 30 px, used for the
					// left and right margins.
					int leftPadding = 
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
					mlp.setMargins(leftPadding, 0, leftPadding, 0);
					
					_description.setLayoutParams(mlp);
				}
			}
		}
	}
}

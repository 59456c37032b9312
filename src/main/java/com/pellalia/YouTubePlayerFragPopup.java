/*
 * Shows a frameless dialog that plays a Track's YouTube videos, with separate portrait and
 * landscape control rows for play/pause, moving to the prior or next video within the track, and
 * skipping to the previous or next track or stopping. doShow hands the track to TrackPlayer and
 * the activity, shows the dialog and asks for the chosen video. onResume then creates the child
 * player fragment and initializes it, and onInitializationSuccess stores the player and loads the
 * pending _playingVideo. Each way of closing sets _actionAfterDismiss before dismissing, and
 * onDismiss turns that value into a TrackPlayer notification. Timer tasks post layout,
 * button-image and focus work back to the UI thread.
 */
package com.pellalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class YouTubePlayerFragPopup extends DialogFragment implements
											YouTubePlayer.OnInitializedListener,
											YouTubePlayer.PlayerStateChangeListener,
											YouTubePlayer.PlaybackEventListener,
											YouTubePlayer.OnFullscreenListener,
											YouTubeDataFetcherListener {
	
	/**
	 * Codes for _actionAfterDismiss; the switch in onDismiss maps NEXT, PREV and STOP to
	 * TrackPlayer notifications, and NOWT to none.
	 */
	private final static int NOWT=0;
	private final static int NEXT=2;
	private final static int PREV=3;
	private final static int STOP=4;
		
	/**
	 * Child fragment hosting the player view, created once in _initYouTube and then reused on
	 * later resumes.
	 */
	private YouTubePlayerSupportFragment _ytpv;
	/**
	 * Set only in onInitializationSuccess and null before that, so loads requested earlier are
	 * recorded in _playingVideo and replayed once the player is ready.
	 */
	private YouTubePlayer _ytp;
	private Track _t;

	private MonoListActivity _a;				// DialogFragment's activity.
	private boolean _firsttime;
	private View _topView;
	/**
	 * Starts as STOP, so a dismissal that no button, key or callback has changed ends with
	 * TrackPlayer.notifyStop.
	 */
	private int _actionAfterDismiss;
	/**
	 * Last video given to _loadVideo; onInitializationSuccess and YouTubeDataFetchComplete load
	 * this one, not their own argument.
	 */
	private MonoVideo _playingVideo;			// Current video
	private ImageView _t_play_p;				// Play/Pause button
	private ImageView _t_down_p;				// Next video
	private ImageView _t_up_p;					// Prior video
	private View _portrait_controls;			// Window controls for portrait layout
	private View _landscape_controls;			// Window controls for landscape layout
	private TextView _title_p;					// Title text
	private TextView _position_p;				// Track and video position as text
	private TextView _position_l;				// Video position as text
	/**
	 * Set by the fullscreen buttons and onFullscreen; _setControlVisibility and _setPlayerSize
	 * read it to choose between the fullscreen and windowed layouts.
	 */
	private Boolean _fullScreen;
	private ImageView _t_play_l;
	private ImageView _t_down_l;
	private ImageView _t_up_l;
	
	public YouTubePlayerFragPopup() {
		_init();
	}

	private void _init() {
		// Global flag marking the popup as present from construction; onDismiss clears it.
		MonoApp.YOUTUBEPOPUPSHOWING = true;
		_actionAfterDismiss=STOP;
		_playingVideo = null;
		_title_p = null;
		_position_p = null;
		_position_l = null;
		_fullScreen = false;
		_firsttime=true;
		
	}
	
	/**
	 * Mirrors _t's playing flag onto the play buttons: a playing track gets the pause image and a
	 * stopped one the play image.
	 */
	void updateUI() {
		if ( _a==null ) return;
		if ( _t==null ) return;
		_a.runOnUiThread ( new Runnable() {
			public void run() {
				// Checked again inside the Runnable because it runs later on the UI thread, by
				// which time _t may have changed.
				if ( _t!=null && _t.isPlaying() ) {
					YouTubePlayerFragPopup.this._playButtonToPause();
				} else { 
					YouTubePlayerFragPopup.this._playButtonToPlay();
				}
			}
		});
	}

	/**
	 * Fields are assigned before the null check, so a null track still replaces _t. The order
	 * matters: TrackPlayer is stopped before it takes the track, and stale fragments are removed
	 * before show adds a new dialog.
	 */
	public void doShow(MonoListActivity a, Track t) {
		_a = a;
		_t = t;
		
		if ( a==null || t == null ) return;
		
		if ( ! _t.getSource().equals("YouTube")  
			&& _t.getVideoListSize() > 0 ) {
			_t.setPinState( Track.PINSTATE.YOUTUBE);
		}
		TrackPlayer.stop(false);
		TrackPlayer.setTrack(_t);
		_t.setSource("YouTube");	
		_t.setIsPlaying(true);
		_a.setPlayingTrack(_t);
		
		TrackPlayer.setListener(_a);
		// Removing the old player fragment and any dialog tagged "youtubedialog" keeps a second
		// popup from stacking on the first.
		_removeYouTubeFragment();
		_removeDialogFromActivity();
		FragmentManager fm = _a.getSupportFragmentManager();
		if ( fm!=null ) {
			try {
				// show commits a fragment transaction, which throws IllegalStateException after
				// the activity has saved its state; the stack trace is printed and the video is
				// still requested.
				show(fm, "youtubedialog");
			} catch (IllegalStateException exc) { exc.printStackTrace(); }
			MonoVideo v = _t.getChosenVideo();
			// When the player is not initialized yet, this only records the video and may start
			// its metadata fetch; onInitializationSuccess does the actual load.
			_loadVideo(v);
		}
	}
	
	
	// Set the display size based on the current value of _fullScreen
    void setPopupSize() {
    	_doLayout();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// On an inflate failure the method returns null, leaving _topView null so
			// _setupControls does nothing.
			_topView = inflater.inflate(R.layout.youtubeplayerpopup1,
										container, 
										false);
		} catch (InflateException exc) {
			return null;
		}
		setStyle(STYLE_NO_FRAME, 0);
		// Removes the dialog's title bar so only the inflated layout shows.
		if ( getDialog() != null ) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return _topView;	
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Clears any fragment in the youtube_fragment slot of the manager that holds this dialog
		// before the controls are wired.
		_removeYouTubeFragment();
		
		Dialog d = getDialog();
		if ( d != null ) {
			Window w = d.getWindow();
			if ( w != null ) {
				// A transparent background with no dimming leaves the activity visible around the
				// popup, and touches outside it do not close it.
				w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				d.setCanceledOnTouchOutside(false);
			}
		}

		_setupControls();
		// Runs _doLayout about 10 ms later, posted to the UI thread by DelayedLayout, once this
		// callback has returned.
		new Timer().schedule(new DelayedLayout(_a,this),10);
	}
	
	/**
	 * Finds both control sets and gives each portrait button the same handler as its landscape
	 * twin. Prev, next and stop set the dismiss action and close the popup; up and down change the
	 * video within the track and leave it open.
	 */
	private void _setupControls() {
		if ( _topView ==null ) return;
		
		_portrait_controls = _topView.findViewById(R.id.portrait_controls);	
		
		_t_play_p = (ImageView)  _topView.findViewById(R.id.t_play_p); 

		_t_down_p = (ImageView) _topView.findViewById(R.id.t_down_p); 
		
		_t_up_p   = (ImageView) _topView.findViewById(R.id.t_up_p); 
		
		_title_p = (TextView) _topView.findViewById(R.id.title_p);

		_position_p = (TextView) _topView.findViewById(R.id.position_p);

		ImageView t_prev_p  = (ImageView) _topView.findViewById(R.id.t_prev_p); 
		ImageView t_next_p  = (ImageView) _topView.findViewById(R.id.t_next_p); 
		ImageView t_stop_p  = (ImageView) _topView.findViewById(R.id.t_stop_p); 
		ImageView t_fullscr_p = (ImageView) _topView.findViewById(R.id.t_fullscr_p); 

		_landscape_controls = _topView.findViewById(R.id.landscape_controls);
		_t_play_l = (ImageView) _topView.findViewById(R.id.t_play_l); 
		_t_down_l = (ImageView) _topView.findViewById(R.id.t_down_l); 
		_t_up_l = (ImageView) _topView.findViewById(R.id.t_up_l); 
		_position_l = (TextView) _topView.findViewById(R.id.position_l);
		ImageView t_prev_l  = (ImageView) _topView.findViewById(R.id.t_prev_l); 
		ImageView t_next_l  = (ImageView) _topView.findViewById(R.id.t_next_l); 
		ImageView t_stop_l  = (ImageView) _topView.findViewById(R.id.t_stop_l); 
		ImageView t_fullscr_l = (ImageView) _topView.findViewById(R.id.t_fullscr_l); 
		
		// _setInfo posts through _a, so the activity must already be known by this point.
		_setInfo(_playingVideo);
		
		_t_play_p.setOnClickListener(null);
		_t_play_p.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_togglePlayButton();
			}
		});

		_t_play_l.setOnClickListener(null);
		_t_play_l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_togglePlayButton();
			}
		});

		t_prev_p.setOnClickListener(null);
		t_prev_p.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_actionAfterDismiss=PREV;
				_dismiss();
			}
		});
		t_prev_l.setOnClickListener(null);
		t_prev_l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_actionAfterDismiss=PREV;
				_dismiss();
			}
		});

		t_next_p.setOnClickListener(null);
		t_next_p.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_actionAfterDismiss=NEXT;
				_dismiss();
			}
		});

		t_next_l.setOnClickListener(null);
		t_next_l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_actionAfterDismiss=NEXT;
				_dismiss();
			}
		});

		t_stop_p.setOnClickListener(null);
		t_stop_p.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_actionAfterDismiss=STOP;
				_dismiss();
			}
		});

		t_stop_l.setOnClickListener(null);
		t_stop_l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_actionAfterDismiss=STOP;
				_dismiss();
			}
		});

		_t_up_p.setOnClickListener(null);
		_t_up_p.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_up();
			}
		});
		_t_up_l.setOnClickListener(null);
		_t_up_l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_up();
			}
		});

		_t_down_p.setOnClickListener(null);
		_t_down_p.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_down();
			}
		});
		_t_down_l.setOnClickListener(null);
		_t_down_l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_down();
			}
		});
		
		// Expand to full screen
		if ( t_fullscr_p != null ) {
			t_fullscr_p.setOnClickListener(null);
			t_fullscr_p.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fullScreen = true;
					_doLayout();
				}
			});	
		}
		
		// Expand to full screen
		if ( t_fullscr_l != null ) {
			t_fullscr_l.setOnClickListener(null);
			t_fullscr_l.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fullScreen = true;
					_doLayout();
				}
			});	
		}
		
	}

	/**
	 * Detaches from the activity before dismissing, so the activity holds no popup reference when
	 * onDismiss sends the TrackPlayer notification. An IllegalStateException from a transaction
	 * after state save is caught and ignored.
	 */
	private void _dismiss() {
		try {
			// First get it out of MonoListActivity, so it knows there is no PopUp video
			_removeYouTubeFragment();
			_removeDialogFromActivity();
			_a.setYouTubePopup(null);
			if ( getDialog()==null ) noop(); else dismiss();			
		} catch (IllegalStateException exc) { 
			exc.getMessage();
		}
	}
	
	/**
	 * For outside callers: forces STOP, but when no dialog exists it returns without dismissing,
	 * so onDismiss and notifyStop do not run.
	 */
	void stopDismiss() {
		_actionAfterDismiss=STOP;
		if ( getDialog()==null ) return;
		dismiss();			
	}

	/**
	 * Does nothing unless the client service is connected. It flips the playlist and track flags
	 * and then calls remotePausePlay, which, when the player exists, sets them again from the
	 * player's real state.
	 */
	private void _togglePlayButton() {
		MonoClientService service = MonoApp.monoService();
		if ( service != null ) {
			// Connection to the service is in place
			MonoPlaylist playlist = service.getPlaylist();
			if ( playlist != null ) {
				playlist.setIsPlaying(! playlist.isPlaying());
			}
			if ( _t != null ) {
				_t.setIsPlaying(!_t.isPlaying());
			}
			remotePausePlay();
		}
	}

	/**
	 * Shows the t_pause_h1 highlight image first, then UpdateButtonImage swaps in t_play after 200
	 * ms; the _q drawables are the landscape versions.
	 */
	private void _playButtonToPlay() {
		if ( _t_play_p != null ) {
			_t_play_p.setImageResource(R.drawable.t_pause_h1);
			new Timer().schedule(
					new UpdateButtonImage(_a,_t_play_p,R.drawable.t_play),
					200);
		}
		if ( _t_play_l != null ) {
			_t_play_l.setImageResource(R.drawable.t_pause_h1_q);
			new Timer().schedule(
					new UpdateButtonImage(_a,_t_play_l,R.drawable.t_play_q),
					200);
		}
	}
	
	/**
	 * Same two-step flash as _playButtonToPlay, ending on the pause image.
	 */
	private void _playButtonToPause() {
		// Change app pause/play button to a pause button.
		if ( _t_play_p != null ) {
			_t_play_p.setImageResource(R.drawable.t_play_h1);
			new Timer().schedule(
					new UpdateButtonImage(_a,_t_play_p,R.drawable.t_pause),
					200);
		}
		if ( _t_play_l != null ) {
			_t_play_l.setImageResource(R.drawable.t_play_h1_q);
			new Timer().schedule(
					new UpdateButtonImage(_a,_t_play_l,R.drawable.t_pause_q),
					200);
		}
	}
	
	/**
	 * Runs for every dismissal, including cancel. After the notification it clears the global
	 * flag, marks the track stopped and releases any landscape lock set by fullscreen mode.
	 */
	@Override
	public void onDismiss(DialogInterface d) {
		_removeYouTubeFragment();
		_removeDialogFromActivity();
		
		switch ( _actionAfterDismiss ) {
		case NOWT:
			break;
		case NEXT:
			TrackPlayer.notifyNext();
			break;
		case PREV:
			TrackPlayer.notifyPrev();
			break;
		case STOP:
			TrackPlayer.notifyStop();
			break;
		}
		MonoApp.YOUTUBEPOPUPSHOWING = false;
		if ( _t!=null ) _t.setIsPlaying(false);
		if ( _a!=null ) _a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * Flashes the up buttons for 500 ms, then loads the track's prior video; _t must be non-null
	 * here.
	 */
	private void _up() {
		if ( _t_up_p != null ) {
			_t_up_p.setImageResource(R.drawable.t_up4_h);
			new Timer().schedule(
					new UpdateButtonImage(_a,_t_up_p,R.drawable.t_up4),
					500);
		}
		if ( _t_up_l != null ) {
			_t_up_l.setImageResource(R.drawable.t_up4_h_q);
			new Timer().schedule(
					new UpdateButtonImage(_a,_t_up_l,R.drawable.t_up4_q),
					500);
		}
		
		_loadVideo(_t.getPriorVideo());
	}

	/**
	 * Counterpart of _up, moving to the track's next video.
	 */
	private void _down() {
		if ( _t_up_p != null ) {
			_t_down_p.setImageResource(R.drawable.t_down4_h);
			new Timer().schedule(
					new UpdateButtonImage(_a,_t_down_p,R.drawable.t_down4),
					500);
		}
		if ( _t_up_l != null ) {
			_t_down_l.setImageResource(R.drawable.t_down4_h_q);
			new Timer().schedule(
					new UpdateButtonImage(_a,_t_down_l,R.drawable.t_down4_q),
					500);
		}
		_loadVideo(_t.getNextVideo());
	}

	/**
	 * Cancelling, for example with the back key, is treated as Stop.
	 */
	@Override
	public void onCancel(DialogInterface d) {
		_actionAfterDismiss=STOP;
		_dismiss();
	}

	/**
	 * The activity must implement YouTubePlayerFragListener or a ClassCastException is thrown. It
	 * is then also cast to MonoListActivity and registers this popup with it.
	 */
	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		FragmentActivity a = getActivity();
		if ( a == null ) return;
		if ( ! (a instanceof YouTubePlayerFragListener)) {
			throw new ClassCastException(a.toString() + " must implement YouTubePlayerFragListener");
		}
		_a = (MonoListActivity) a;
		_a.setYouTubePopup(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the player fragment when the dialog is destroyed, so a later popup starts
		// without it.
		_removeYouTubeFragment();
	}
	
	/**************************************************
	 *   YouTubePlayer.OnInitializedListener
	 */
	@Override
	public void onInitializationSuccess(
			YouTubePlayer.Provider provider,
			YouTubePlayer ytp,
			boolean wasRestored) {
		_ytp = ytp;
		_ytp.addFullscreenControlFlag( 4 );
		_ytp.setShowFullscreenButton(true);
		_ytp.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
		_ytp.setPlayerStateChangeListener(this);
		_ytp.setPlaybackEventListener(this);
		
		// A restored player resumes its own state; otherwise the pending video is loaded.
		if ( !wasRestored ) {
			_loadVideo(_playingVideo);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult result) {
		// Only a toast is shown; _ytp stays null, so later loads never reach a local player.
		Toast.makeText(_a, "Initialization Fail", Toast.LENGTH_LONG).show();
	}

	/**
	 * @param video Object containing youTube ID and metadata about YouTube video 
	 */
	private void _loadVideo(MonoVideo video) {
		// A null video is ignored and the previous _playingVideo is kept.
		if ( video==null ) return; 

		_playingVideo = video;

		MonoClientService service = MonoApp.monoService();
		// While casting, the video and its index in the track's list go to the service instead of
		// the local player.
		if ( MonoApp.isCasting() && service != null ) {
			service.castYouTube(video, _t.getVideoPos(video));
		} else if ( _ytp != null && video.getDataFetched() ) {
			_ytp.loadVideo(_playingVideo.getID());
		}
		if ( video.hasID() && !video.getDataFetched() ) { 
			new YouTubeDataFetcherV3(video,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		_setInfo(video);
	}
		
	/**
	 * Dispatches a synthetic touch down and up at (0,0) on the activity, but only while the player
	 * fragment exists. With repeat set, it schedules one more tap after a second with repeat
	 * cleared, so there are at most two taps. Its _a hides the outer field.
	 */
	private class DelayedFocusSet extends TimerTask {
		Activity _a;
		boolean _repeat;
		DelayedFocusSet(Activity a, boolean repeat) {_a=a; _repeat=repeat; }
		public void run() {
			_a.runOnUiThread(new Runnable() {
				public void run() {			
					if ( _ytpv != null ) {
						if ( _a!=null ) {
							_a.dispatchTouchEvent(MotionEvent.obtain(
								SystemClock.uptimeMillis(), 
								SystemClock.uptimeMillis(), 
								MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
							_a.dispatchTouchEvent(MotionEvent.obtain(
								SystemClock.uptimeMillis(), 
								SystemClock.uptimeMillis(), 
								MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
						}
						if ( _repeat ) {
							new Timer().schedule(new DelayedFocusSet(_a,false),1000);
						}
					}
				}	
			});
		}
	}
	
	/**
	 * Builds the portrait text from the 1-based track and video numbers and the list size, padded
	 * to two digits. For track position 0, video index 2 of 5 this gives "T:01 V:03/05", and the
	 * landscape text gives "03/05".
	 */
	private void _setInfo(MonoVideo video) {
		// Called from _setupControls() and _loadVideo()
		_a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String title = _t.getArtist() + ": " + _t.getTitle();
				if ( _title_p != null  ) _title_p.setText(title);
				
				// Locale-dependent format, so values of 1000 or more may include grouping
				// separators.
				NumberFormat formatter = NumberFormat.getInstance();
				formatter.setMinimumIntegerDigits(2);
				String pos = "T:" + formatter.format(_t.getPosition()+1)
								+ " V:" 
								+ formatter.format(_t.getVideoPos(video) + 1)
								+ "/"
								+ formatter.format(_t.getVideoListSize());
				if ( _position_p != null ) _position_p.setText(pos);
				
				pos = formatter.format(_t.getVideoPos(video)+1)
						+ "/"
						+ formatter.format(_t.getVideoListSize());
				if ( _position_l != null ) _position_l.setText(pos);
			}
		});
	}

	/**
	 * Alternative to onAttach for binding the activity; the cast fails unless it is a
	 * MonoListActivity.
	 */
	public void setActivity(Activity activity) {
		_a = (MonoListActivity) activity;
		_a.setYouTubePopup(this);
	}

	// YouTubeDataFetcherListener.YouTubeDataFetchComplete
	@Override
	public void YouTubeDataFetchComplete(MonoVideo v) {		
		if ( _ytp != null && v.getDataFetched() ) {
			_ytp.loadVideo(_playingVideo.getID());
		}
	}
	// end of YouTubeDataFetcherListener.YouTubeDataFetchComplete

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();		
	}	
	
	@Override
	public void onResume() {
		super.onResume();  
		
		// The player is initialized again on every resume; the fragment itself is created only
		// once.
		_initYouTube();
		// Only ACTION_DOWN is handled, so each key press acts once. Left and right skip tracks, up
		// and down move within the track's videos, space and enter toggle play, and DEL stops;
		// other keys pass through.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
		     @Override
		     public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
		         if(arg2.getAction() != KeyEvent.ACTION_DOWN) return false;
		         switch ( arg1 ) {
		         case KeyEvent.KEYCODE_DPAD_LEFT:
		        	 _actionAfterDismiss=PREV;
		        	 _dismiss();
		        	 return true;
		         case KeyEvent.KEYCODE_DPAD_RIGHT:
		        	 _actionAfterDismiss=NEXT;
		        	 _dismiss();
		        	 return true;
		         case KeyEvent.KEYCODE_DPAD_UP:
		        	 _up();
		        	 return true;
		         case KeyEvent.KEYCODE_DPAD_DOWN:
		        	 _down();
		        	 return true;
		         case KeyEvent.KEYCODE_SPACE:
		         case KeyEvent.KEYCODE_ENTER:
		        	 _togglePlayButton();
		             return true;
		         case KeyEvent.KEYCODE_DEL:
		        	 _actionAfterDismiss=STOP;
		        	 _dismiss();
		             return true;
		         }
		         return false;
		     }
		});
	}
	
	/**
	 * With no dialog nothing is created. If MonoApp.monoKeys is null, initialize is never called
	 * and the player stays uninitialized.
	 */
	private void _initYouTube() {
		if ( getDialog() == null ) return;
		if ( _ytpv == null ) {
			_ytpv = _createYouTubePlayerFragment();
		}
		if ( _ytpv!=null ) {
			_ytpv.setRetainInstance(true);
			if ( MonoApp.monoKeys != null) _ytpv.initialize(MonoApp.monoKeys.youtubeapi, this);
		}
	}
	
	/**
	 * Entry points for remote control, matching the on-screen next and prev buttons.
	 */
	void remoteNext() {
		_actionAfterDismiss=NEXT;
		_dismiss();
	}
	
	void remotePrev() {
		_actionAfterDismiss=PREV;
		_dismiss();
	}

	/**
	 * Chooses pause or play from the player's own isPlaying rather than the stored flags, then
	 * updates the playlist, the track and the buttons to match. Nothing happens if the service is
	 * not connected.
	 */
	void remotePausePlay() {
		if ( _a == null ) return;
		if ( _ytp == null ) return;
		_a.runOnUiThread(new Runnable() {
			public void run() {
				MonoClientService service = MonoApp.monoService();
				if ( service != null ) {
					MonoPlaylist playlist = service.getPlaylist();
					if ( _ytp.isPlaying() ) {
						_ytp.pause();
						if ( playlist != null ) playlist.setIsPlaying(false);
						if ( _t != null ) {
							_t.setIsPlaying(false);
						}
						_playButtonToPlay();
					} else {
						_ytp.play();
						if ( playlist != null ) playlist.setIsPlaying(true);
						if ( _t != null ) {
							_t.setIsPlaying(true);
						}
						_playButtonToPause();
					}
				}
			}
		});
	}
	
	/**
	 * Player pause events update the popup's buttons, the activity's buttons and the track flag
	 * together.
	 */
	@Override
	public void onPaused() {
		if ( _a==null || _t==null ) return;
		_playButtonToPlay();
		if ( _a != null ) _a.playButtonToPlay();
		_t.setIsPlaying(false);
	}

	/**
	 * Playing events update the same three places as onPaused.
	 */
	@Override
	public void onPlaying() {	
		if ( _a==null || _t==null ) return;	
		_playButtonToPause();
		if ( _a != null ) _a.playButtonToPause();
		_t.setIsPlaying(true);
	}
	
	@Override
	public void onBuffering(boolean arg0) {
	}

	@Override
	public void onSeekTo(int arg0) {
	}

	/**
	 * When a video ends the popup closes with NEXT, so TrackPlayer moves to the next track.
	 */
	@Override
	public void onVideoEnded() {
		_actionAfterDismiss=NEXT;
		_dismiss();
	}

	@Override
	public void onVideoStarted() {
		// Both branches schedule one synthetic tap a second after each video start; _firsttime is
		// cleared after the first start.
		if ( _firsttime ) {
			new Timer().schedule(new DelayedFocusSet(_a,false),1000);
			_firsttime=false;
		} else {
			new Timer().schedule(new DelayedFocusSet(_a,false),1000);
		}
	}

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
	public void onStopped() {
	}

	// OnFullscreenListener
	@Override
	public void onFullscreen(boolean full) {
		_fullScreen = full;
		_doLayout();
	}

	/**
	 * Sets control visibility, then sizes the player. A sizing failure, for example before the
	 * player view exists, is only printed.
	 */
	private void _doLayout() {
						_setControlVisibility();
						if (!_setPlayerSize()) System.out.println("_setPlayerSize() failed");
	}

	// Called from _doLayout()
	private void _setControlVisibility() {
		if ( getDialog()==null ) return;
		if ( _fullScreen ) {
			_portrait_controls.setVisibility(View.GONE);
			_landscape_controls.setVisibility(View.GONE);
		} else if ( getResources().getConfiguration().orientation 
												== Configuration.ORIENTATION_LANDSCAPE) {
			_portrait_controls.setVisibility(View.GONE);
			_landscape_controls.setVisibility(View.VISIBLE);			
		} else { // Portrait
			_portrait_controls.setVisibility(View.VISIBLE);
			_landscape_controls.setVisibility(View.GONE);
		}
	}

	// Called from _doLayout()
	private boolean _setPlayerSize() {
		Dialog d = getDialog();
		if ( d == null ) return false;
		if ( _a == null ) return false;
		if ( _ytpv == null ) return false;

		View view = _ytpv.getView();
		if ( view == null ) return false;
		Window window = d.getWindow();
		if ( window == null ) return false;
		WindowManager wm;
		if ( _a != null ) {
			wm = _a.getWindowManager();
		} else {
			wm = (WindowManager)MonoApp.getApp().getSystemService(Context.WINDOW_SERVICE);
		}
		if ( wm == null ) return false;
		Display disp = wm.getDefaultDisplay();
		if ( disp == null ) return false;
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		
		int orientation = getResources().getConfiguration().orientation;
		// In fullscreen, portrait is switched to landscape and the player view is set to the
		// display's full pixel size.
		if ( _fullScreen ) {
			if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
				_a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					metrics.widthPixels, metrics.heightPixels);
			layoutParams.setMargins(0, 0, 0, 0);
			view.setLayoutParams(layoutParams);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			// Windowed mode releases the orientation lock and uses full width with content height.
			// At density 2.0 the 1 dp margin is 2 px and the minimum player size is 400 by 220 px.
			_a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			window.setLayout(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
			layoutParams.setMargins(margin, margin, margin, margin);
			view.setLayoutParams(layoutParams);
			int minheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  110, metrics);
			int minwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);
			view.setMinimumHeight(minheight);
			view.setMinimumWidth(minwidth);
			// The landscape width adjustment runs 10 ms later through DelayedAdjustSize.
			new Timer().schedule(new DelayedAdjustSize(metrics,window,this),10);            
		}
		return true;
	}

	/**
	 * In landscape only, sets the player width to the display width minus 60 dp, using the metrics
	 * captured when it was scheduled. For example, 1920 px at density 3.0 becomes 1920 - 180 =
	 * 1740 px.
	 */
	private class DelayedAdjustSize extends TimerTask {
		private DisplayMetrics _metrics;
		private Window _window;
		private YouTubePlayerFragPopup _popup;
		DelayedAdjustSize(DisplayMetrics metrics, Window w, YouTubePlayerFragPopup popup) {
			_metrics = metrics;
			_window = w;
			_popup = popup;
		}
		public void run() {
			// Resize YouTube video area in landscape
			if ( _popup.getDialog()==null) return;
			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
				return;
			}
			_a.runOnUiThread(new Runnable() {
				public void run() {
					View v = _popup._ytpv.getView();
					if ( v == null ) return;
					int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, _metrics);
					// The cast relies on the FrameLayout params that _setPlayerSize set before
					// scheduling this task.
					FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) v.getLayoutParams();
					layoutParams.width = _metrics.widthPixels - margins;
					v.setLayoutParams(layoutParams);
				}
			});
		}
	}

	/**
	 * Moves _doLayout from the timer thread onto the UI thread.
	 */
	private class DelayedLayout extends TimerTask {
		private Activity _a;
		private YouTubePlayerFragPopup _popup;
		DelayedLayout(MonoListActivity a, YouTubePlayerFragPopup ytpf) {_a=a;_popup=ytpf; }
		public void run() {
			if ( _a == null || _popup == null ) return;
			_a.runOnUiThread(new Runnable() {
				public void run() {
					_popup._doLayout();
				}
			});
		}
	}

	/**
	 * Adds a new YouTube player fragment to the child fragment manager.
	 *
	 * @return the new YouTubePlayerSupportFragment that was added
	 */
	private YouTubePlayerSupportFragment _createYouTubePlayerFragment() {
	    // commit is asynchronous, so the fragment is returned before it is attached, and
	    // _initYouTube initializes it right away.
	    YouTubePlayerSupportFragment fragment = YouTubePlayerSupportFragment.newInstance();
	    FragmentManager fm = getChildFragmentManager();
	    if ( fm != null ) {
	        FragmentTransaction transaction = fm.beginTransaction();
	        transaction.add(R.id.youtube_fragment, fragment);
	        transaction.commit();
	    }
	    return fragment;
	}

	/**
	 * Searches the manager that holds this dialog, not the child manager that
	 * _createYouTubePlayerFragment adds to.
	 */
	private void _removeYouTubeFragment() {
		// Remove the YouTube fragment, if present, from the fragment manager.
	    FragmentManager fm = getFragmentManager();
	    if ( fm != null ) {
	        Fragment fragment = fm.findFragmentById(R.id.youtube_fragment);
	        if ( fragment != null ) {
	            FragmentTransaction transaction = fm.beginTransaction();
	            if ( transaction != null ) {
	                transaction.remove(fragment);
	                transaction.commit();
	            }
	        }
	    }
	}

	/*
	 * Removes the dialog with the "youtubedialog" tag from the
	 * activity's FragmentManager.
	 */
	private void _removeDialogFromActivity() {		
		// The fragment found by tag can be this dialog itself; doShow, _dismiss and onDismiss each
		// call this method.
		if ( _a != null ) {
			FragmentManager fm = _a.getSupportFragmentManager();
			if ( fm != null ) {
				Fragment fragment = fm.findFragmentByTag("youtubedialog");
				if ( fragment != null ) {
					FragmentTransaction transaction = fm.beginTransaction();
					if ( transaction != null ) {
						transaction.remove(fragment);
						transaction.commit();
					}
				}
			}
		}
	}

	/**
	 * Empty target for the branch in _dismiss taken when no dialog exists.
	 */
	private void noop() {
	}
}

package com.pellalia;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

//*********************************************************************************************************************
//*********************************************************************************************************************
// SoundCloudPlayerFragPopup class
//
// Popup (Using Dialog fragment)
// to show the SoundCloudPlayerFrag details
//*********************************************************************************************************************
//*********************************************************************************************************************
public class SoundCloudPlayerFragPopup extends DialogFragment
	{
	// We will need to communicate with the context that called us
	interface SoundCloudPlayerFragListener { void onSoundCloudTrackSelected(SoundCloudTrack soundCloudTrack); }	// Action when a SoundCloud track is selected
	
	// Text view (etc.) and layout variables
	private TextView _title = null;
	private TextView _position = null;
	private TextView _time = null;
	private WebView _scInfo;									// SoundCloud track information
	private ImageView _userIcon;							// Icon for SoundCloud user
	private ProgressBar _progress;
	private ImageView _t_play;
	private ImageView _t_prev;
	private ImageView _t_next;
	private ImageView _t_down;
	private ImageView _t_up;
	private ImageView _t_stop;	
	private View _topView;

	// Other variables
	private Track _track;								// The combined Track
	private SoundCloudTrack _playingTrack;			// The SoundCloudTrack currently being played
	private MonoListActivity _activity;			// The context. Need the context so can access app resources
	private int _maxlen;

	/**
	 * Codes for what onDismiss tells TrackPlayer to do. NOWT sends nothing, so the current track
	 * is left as it is.
	 */
	static final private int NOWT = 0;
	static final private int NEXT = 2;
	static final private int PREV = 3;
	static final private int STOP = 4;
		
	/**
	 * Set to STOP by _init, so a dismiss with no action chosen first (for example the back key,
	 * via onCancel) stops playback.
	 */
	private int _actionAfterDismiss;
			
	public SoundCloudPlayerFragPopup()
		{
		super();
		_init();
		}
			
	//-----------------------------------------------------------------------------------------------------------------
	// onCreate()
	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		}
		
	@Override
	public void onResume()
		{
		// getDialog() is only usable once the dialog exists, so the key listener is attached here
		// rather than in onCreate. Only key-down events are acted on, so each press acts once.
		super.onResume();
		
		// Handle the D-pad and play / pause keys
		getDialog().setOnKeyListener(new OnKeyListener()
			{
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
				{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
					switch (keyCode)
						{
						case KeyEvent.KEYCODE_DPAD_UP:
							// Prior track
							_up();
							return true;
							
						case KeyEvent.KEYCODE_DPAD_DOWN:
							// Next track
							_down();
							return true;

						// Left and right only record the action and dismiss. The move to the
						// previous or next track happens in onDismiss.
						case KeyEvent.KEYCODE_DPAD_LEFT:
							_actionAfterDismiss = PREV;			
							_dismiss();
							return true;

						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_SPACE:
							// Toggle play / pause
							_togglePlayButton();
							return true;
							
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							_actionAfterDismiss = NEXT;
							_dismiss();
							return true;
							
						default:
							break;
						}
					}
				return false;
				}
			});
		}
		
	void setPopupSize()
		{
		_setPlayerSize();
		}
		
	void _dismiss()
		{
		// dismiss() throws IllegalStateException if the activity has already saved its state. The
		// popup then stays as it is instead of crashing.
		try {dismiss();} catch (IllegalStateException e) {}
		}
		
	void remoteNext()
		{
		_actionAfterDismiss = NEXT;
		_dismiss();
		}
			
	private void _init()
		{
		// Set while the popup is live, and cleared again at the end of onDismiss.
		MonoApp.SOUNDCLOUDPOPUPSHOWING = true;
		
		_actionAfterDismiss = STOP;
	
		_playingTrack = null;
	
		// Text view (etc.) and layout variables
		_title = null;
		_position = null;		
		}
		
	public void doShow(MonoListActivity l, Track track)
		{
		_activity = l;
		_track = track;
		
		if (!_track.getSource().equals("SoundCloud"))
			{
			// Loading a track from the main list, set the pin state to SoundCloud
			// Note that will not do this if the source was SoundCloud e.g. loaded pins, relations etc.
			// of which the track is one
			if (_track.getSoundCloudTrackListSize() > 0)
				_track.setPinState(Track.PINSTATE.SOUNDCLOUD);
			}
		
		// Check that we do not already have a dialog instance running
		// Issue here is that the activity is still running so still remembers the prior dialog
		// (so when just try to create a new one does not get displayed)
		FragmentTransaction ft = l.getFragmentManager().beginTransaction();
        
		// Remove fragment else it will crash as it is already added to backstack
		Fragment prev = l.getFragmentManager().findFragmentByTag("soundclouddialog");
		
		// Ditto the youtube dialogue
		if (prev == null)
			prev = l.getFragmentManager().findFragmentByTag("youtubedialog");
			
		// Ditto the youtube cast dialogue
		if (prev == null)
			prev = l.getFragmentManager().findFragmentByTag("youtubecastdialog");

		// Only the first fragment found is removed, searched in the order soundcloud, youtube,
		// youtubecast.
		if (prev != null)
			ft.remove(prev);
					
		// show() commits the transaction. If the activity state is already saved, it throws and
		// the popup is not shown.
		try {show(ft, "soundclouddialog");}	catch (IllegalStateException e) {return;}
		}
		
	@Override
	public void onAttach(Activity a)
		{
		super.onAttach(a);				
						
		// This makes sure that the container activity has implemented the callback interface
		if (!(a instanceof SoundCloudPlayerFragListener))
			throw new ClassCastException(a.toString()+ " must implement SoundPlayerFragPopup.SoundCloudPlayerFragListener");
		
		// The interface check passes for any listener, but this cast still needs a
		// MonoListActivity, or it throws ClassCastException.
		_activity = (MonoListActivity) a;				
		
		// For remote control
		TrackPlayer.setListener(_activity);
		
		// Set the popup so the image can be updated
		_activity.setSoundCloudPopup(this);			
		}
		
	@Override
	public void onActivityCreated(Bundle b)
		{
		super.onActivityCreated(b);
		}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		// The last two arguments ensure LayoutParams are inflated properly. False as already added
		_topView = null;
		
		// If the layout cannot be inflated, the popup is dismissed (with the default STOP action)
		// and no view is returned.
		try {_topView = inflater.inflate(R.layout.soundcloudpopup, container, false);}
		catch (InflateException e)
			{
			_dismiss();
			return null;
			}
		
		// ColorDrawable(0) is fully transparent, so only the inflated layout is visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// requestFeature must run before the dialog's content is set, which has not happened yet
		// in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Touches outside are ignored. The back key still cancels, which goes through onCancel
		// with STOP.
		getDialog().setCanceledOnTouchOutside(false);
						
		_t_play = (ImageView)_topView.findViewById(R.id.t_play);
		_t_prev = (ImageView)_topView.findViewById(R.id.t_prev);
		_t_next = (ImageView)_topView.findViewById(R.id.t_next);
		_t_down = (ImageView)_topView.findViewById(R.id.t_down);
		_t_up = (ImageView)_topView.findViewById(R.id.t_up);
		_t_stop = (ImageView)_topView.findViewById(R.id.t_stop);

		_userIcon = (ImageView)_topView.findViewById(R.id.usericon);
					
		_scInfo = (WebView)_topView.findViewById(R.id.scinfo);
		_scInfo.getSettings().setDefaultFontSize(12);
		_scInfo.setBackgroundColor(Color.parseColor("#111111"));
		
		_title = (TextView)_topView.findViewById(R.id.title);
		_position = (TextView)_topView.findViewById(R.id.position);
		
		_progress = (ProgressBar)_topView.findViewById(R.id.progressBar);
		_time = (TextView)_topView.findViewById(R.id.time);
		
		// Have on click listeners to leap to the related link in SoundCloud
		ImageView link = (ImageView)_topView.findViewById(R.id.t_label);
		link.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View arg0)
				{
				if (_playingTrack == null)
					return;
				String uri = _playingTrack.cloudURL;
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(uri));
				_activity.startActivity(i);
				}
			});
		
		_t_play.setOnClickListener(null);
		_t_play.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				_togglePlayButton();
				}
			});
			
		_t_prev.setOnClickListener(null);
		_t_prev.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				_actionAfterDismiss = PREV;
				_dismiss();
				}
			});
		
    _t_next.setOnClickListener(null);
		_t_next.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				_actionAfterDismiss = NEXT;
				_dismiss();
				}
			});
			
		_t_stop.setOnClickListener(null);
		_t_stop.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				// The stop button closes the popup with NOWT, so onDismiss sends no stop
				// notification.
				_actionAfterDismiss = NOWT;
				_dismiss();
				}
			});		

		_t_up.setOnClickListener(null);			
		_t_up.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				_up();
				}
			});		
			
    _t_down.setOnClickListener(null);
		_t_down.setOnClickListener(new OnClickListener()
			{
			public void onClick(View v)
				{
				_down();
				}
			});		

		// Need to initialise with the track that is being passed when launching the dialog
		// Needs to be after other variables set up
		// Will also fill in the information, i.e. issue up request, and start MediaPlayer straight away
		_initMedia();
		
		return _topView;
		}
	
	private void _initMedia()
		{
		SoundCloudTrack scTrack = _track.getChosenSoundCloudTrack();
		
		if (!_track.isPlaying() && !_track.isPaused())
			// Not yet started, so start on the chosen track in the SoundCloud track list
			_loadTrack(scTrack);
		else
			{
			// Playing, but presumably not yet set up the dialogue
			if (_track.getSource().equals("SoundCloud"))
				{
				// If currently paused may need to set the image
				if (_track.getState() == Track.PAUSED)
					playButtonToPlay();
					
				// The bar counts elapsed time: max is the stream length and progress is length
				// minus remaining. For example, 240 and 60 remaining give 180.
				_maxlen = _track.getStreamLength();
				_progress.setMax(_maxlen);
				_progress.setProgress(_maxlen - _track.getRemTime());
				_time.setText(_track.getRemTimeString());
						
				// The track that should now be displayed is the chosen (playing) one
				_playingTrack = scTrack;
				_setInfo(scTrack);
				}
			else
				// Some other track type playing, not SoundCloud, start playing the SoundCloud one
				_loadTrack(scTrack);
			}
		}

	void setProgressMax(Track activeTrack, final int max)
		{
		// Compared by identity, so updates for any other Track object are ignored.
		if (_track != activeTrack)
			return;	// Track is not the one that is playing
			
		// May be called off the UI thread, so view changes are posted. The views are null until
		// onCreateView has run.
		_activity.runOnUiThread(new Runnable()
			{
			public void run()
				{
				_maxlen = max;
				
				if (_progress != null)
					_progress.setMax(max);
					
				if (_time != null)
					_time.setText(_track.getRemTimeString());
				}
			});
		}
		
	void setProgress(Track activeTrack, final int pc)
		{
		if (_track != activeTrack)
			return;	// Track is not the one that is playing
			
		_activity.runOnUiThread(new Runnable()
			{
			public void run()
				{
				if (_progress != null)
					_progress.setProgress(_maxlen - pc);
					
				if (_time != null)
					_time.setText(_track.getRemTimeString());
				}
			});
		}
	
	/**
	 * Works out the screen size in dp, with the shorter side as width. For example, 1080x1920 px
	 * at density 3 gives dw 360 and dh 640.
	 */
	private void _setPlayerSize()
		{
		// See how big the screen is, in portrait and in landscape
		Display dis = _activity.getWindowManager().getDefaultDisplay();
		Point currentPlayerSize = new Point();
   	dis.getSize(currentPlayerSize);
   	
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      int dw = 0;
      int dh = 0;
            
      if (currentPlayerSize.y > currentPlayerSize.x)
      	{
      	// Portrait
      	dw = (int)(currentPlayerSize.x / metrics.density);
      	dh = (int)(currentPlayerSize.y / metrics.density);
    		}
      else
      	{
      	// Landscape
      	dw = (int)(currentPlayerSize.y / metrics.density);
      	dh = (int)(currentPlayerSize.x / metrics.density);
      	}
		}

	// Fakes pressing the play button
	private void _togglePlayButton()
		{
		// The highlight image is chosen from the play state before the toggle is sent.
		if (_track == null) return;
		
		// Update the play/pause image on the screen
		if (_track.isPlaying())
			_t_play.setImageResource(R.drawable.t_pause_h1);
		else
			_t_play.setImageResource(R.drawable.t_play_h1);
	
		// Update the playing track
		TrackPlayer.notifyPlayPause(true);
		}
	
	void updateUI()
		{
		// Can be called from any thread, so the button change is posted to the UI thread.
		_activity.runOnUiThread(new Runnable()
			{
			@Override
			public void run()
    		{
				if (_track != null && _track.isPlaying())
    			playButtonToPause();
    		else
					playButtonToPlay();
				}
			});
		}
	
	private void playButtonToPlay()
		{
		// Flashes the highlighted image, then UpdateButtonImage sets the plain play image 200 ms
		// later. Each call starts its own Timer.
		_t_play.setImageResource(R.drawable.t_pause_h1);
		new Timer().schedule(new UpdateButtonImage(_activity, _t_play, R.drawable.t_play), 200);
		}
	
	private void playButtonToPause()
		{
		_t_play.setImageResource(R.drawable.t_play_h1);
		new Timer().schedule(new UpdateButtonImage(_activity, _t_play, R.drawable.t_pause), 200);
		}

	void stopDismiss()
		{
		_actionAfterDismiss = STOP;
		_dismiss();
		}

	void remotePausePlay()
		{
		if (_track.isPlaying())
			TrackPlayer.pause();
		else
			TrackPlayer.resume();
		}
		
	void remotePrev()
		{
		_actionAfterDismiss = PREV;
		_dismiss();
		}
	
	@Override
	public void onDismiss(DialogInterface dialog)
		{
		// The activity's reference is cleared first, so no further updates reach this dismissed
		// popup.
		_activity.setSoundCloudPopup(null);
		
		// Only stop this track if told to do so
		switch (_actionAfterDismiss)
			{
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
    		
    // Cleared only after the dismiss action has been sent.
    MonoApp.SOUNDCLOUDPOPUPSHOWING = false;
		}
		
	private void _up()
		{
		_t_up.setImageResource(R.drawable.t_up4n_h);
		// The up button is highlighted for 500 ms while the prior SoundCloud track loads.
		new Timer().schedule(new UpdateButtonImage(_activity, _t_up, R.drawable.t_up4n), 500);

		// Load the prior track
		_loadTrack(_track.getPriorSoundCloudTrack());
		}

	private void _down()
		{
		_t_down.setImageResource(R.drawable.t_down4n_h);
		new Timer().schedule(new UpdateButtonImage(_activity, _t_down, R.drawable.t_down4n), 500);
		
		// Load the next track
		_loadTrack(_track.getNextSoundCloudTrack());
		}
					
	@Override
	public void onCancel(DialogInterface dialog)
		{
		// Cancelling (back key) always stops playback.
		_actionAfterDismiss = STOP;
		_dismiss();
		}
		
	// 'scTrack' may be null if the track list is empty
	private void _loadTrack(SoundCloudTrack scTrack)
		{
		// Inform the owner
		if (scTrack != null)
			{
			// Store the most recently played track in the SoundCloudPlayer
			_track.setChosenSoundCloudTrack(scTrack);
			// Playback starts only for a non-null track. A null track still updates the display,
			// which then shows "No SoundCloud Tracks Found".
			_activity.play(_track);
			}
		
		// Update the data that are displayed on the dialogue
		_playingTrack = scTrack;
		_setInfo(scTrack);
		playButtonToPause();
		}
		
	private void _setInfo(final SoundCloudTrack scTrack)
		{
		_activity.runOnUiThread(new Runnable()
			{
			public void run()
        {
     		if (_title != null)
    			{
    			String t = _track.getArtist() + ": " + _track.getTitle();
    			_title.setText(t);
    			}
    			
    		if (_position != null)
    			{
    			// Positions are shown 1-based with at least two digits. For example, track
    			// position 4, SoundCloud index 0 and list size 12 give "T:05 S:01/12".
    			NumberFormat formatter = NumberFormat.getInstance();
    			formatter.setMinimumIntegerDigits(2);
    			String p = "T:";
    			p += formatter.format(_track.getPosition() + 1);
    			p += " S:";
    			p += formatter.format(_track.getSoundCloudTrackPos(scTrack) + 1);
    			p += "/";
    			p += formatter.format(_track.getSoundCloudTrackListSize());
    			_position.setText(p);
    			}
    			
    		if (_scInfo != null)
    			{
    			// Fill in the description
     			if (scTrack != null)
					_scInfo.loadData(MonoApp.getApp().prepHtmlTextForWebView(scTrack.getDisplayTxt(), false), "text/html", "utf-8");
				else
					_scInfo.loadData("<p>No SoundCloud Tracks Found</p>", "text/html", "utf-8");
				}
				
				// The avatar is tried now and again at 500, 1500 and 3000 ms, each on its own
				// Timer.
				if (_playingTrack != null)
					{
					// Try and fill the avatar now
    			MonoApp.displayImage(_playingTrack.userURL, _userIcon);
    			
    			// Try and load the avatar again after a few short delays
					_delayedImageUpdate(500);
					_delayedImageUpdate(1500);
					_delayedImageUpdate(3000);
					}
				}
			});
		}
	
	private void _delayedImageUpdate(int ms)
		{
		new Timer().schedule(new DelayedImageUpdate(), ms);
		}
		
	private class DelayedImageUpdate extends TimerTask
    	{
    	public DelayedImageUpdate()
    		{
    		}
    	public void run()
    		{
    		_activity.runOnUiThread(new Runnable()
    			{
    			public void run()
    				{
	    			// _playingTrack is read when the timer fires, so if the track has changed
	    			// since, the newer track's avatar is shown.
	    			if (_playingTrack.userURL == null || _playingTrack.userURL.isEmpty())
						// Need an empty image as otherwise will display the previous one
						_userIcon.setImageResource(R.drawable.nobody);
					else
						// _playingTrack was not null when the timer was scheduled
						MonoApp.displayImage(_playingTrack.userURL, _userIcon);
					}
				});
    		}
    	}
	
	public void setActivity(Activity a)
		{
		// Re-registers this popup with the new activity so that image and progress updates reach
		// it.
		_activity = (MonoListActivity) a;
		_activity.setSoundCloudPopup(this);
		}
	}

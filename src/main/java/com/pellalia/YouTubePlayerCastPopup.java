/*
 * Shows a floating control panel for the track whose YouTube videos are cast from the activity.
 * doShow marks the track as YouTube, makes it the activity's playing track, removes any other
 * media popup and shows this one. onCreateView then builds the buttons, and _initMedia either
 * mirrors a track that is already playing or casts and plays its chosen video. Prev, next, stop,
 * cancel and the arrow keys store an action in _actionAfterDismiss before dismissing, and
 * onDismiss turns that action into a TrackPlayer call. Up and down switch between the track's
 * videos, while metadata fetched on a background thread redraws the title, position and thumbnail
 * on the UI thread.
 */
package com.pellalia;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;

public class YouTubePlayerCastPopup extends DialogFragment implements YouTubeDataFetcherListener
{
	/**
	 * Set by onAttach or setActivity, and it must be non-null before onDismiss, _setInfo or
	 * updateUI run, since they use it without a check.
	 */
	private MonoListActivity _a = null;
	private Track            _t = null;

	private ImageView _t_play;
	private ImageView _t_up;
	private ImageView _t_down;
	private TextView  _title;
	private TextView  _position;
	private ImageView _thumb;

	/**
	 * Codes for _actionAfterDismiss: onDismiss acts on NEXT and PREV, and makes no transport call
	 * for NOWT or STOP.
	 */
	private static final int NOWT = 0;
	private static final int NEXT = 2;
	private static final int PREV = 3;
	private static final int STOP = 4;

	/**
	 * Set before every dismissal so onDismiss knows which transport call to make; _init gives it
	 * STOP as the default.
	 */
	private int _actionAfterDismiss;

	/**
	 * The video being cast or shown; the YouTube button builds its link from it, so it stays null
	 * until _initMedia or _loadVideo sets it.
	 */
	private MonoVideo _playingVideo;

	public YouTubePlayerCastPopup()
	{
		this._init();
	}

	private void _init()
	{
		// Global flag that goes up on construction and comes down only in onDismiss.
		MonoApp.YOUTUBEPOPUPSHOWING = true;
		this._actionAfterDismiss = STOP;
		this._playingVideo = null;
		this._title        = null;
		this._position     = null;
	}

	/**
	 * Shows the popup only when the activity is non-null; with a null activity it just stores the
	 * track and updates its source and pin state.
	 */
	public void doShow(MonoListActivity a, Track t)
	{
		this._a = a;
		this._t = t;

		if(null != this._t && !this._t.getSource().equals("YouTube") && this._t.getVideoListSize() > 0)
			this._t.setPinState(Track.PINSTATE.YOUTUBE);

		// When arguments are present, the parcelable stored under initActivity replaces the track
		// that was passed in.
		Bundle bundle = getArguments();

		if(null != bundle){
			this._t = bundle.getParcelable("initActivity");
		}

		if(null != this._t)
		{
			this._t.setSource("YouTube");
			if(!this._t.getSource().equals("YouTube") && this._t.getVideoListSize() > 0)
				this._t.setPinState(Track.PINSTATE.YOUTUBE);
		}
		
		if(null != this._a){
			this._a.setPlayingTrack(this._t);
			
			TrackPlayer.setListener(this._a);
			
			FragmentTransaction ft = this._a.getFragmentManager().beginTransaction();
			
			// only one media popup may be showing at a time
			Fragment curr =	this._a.getFragmentManager().findFragmentByTag("youtubecastdialog");
			
			// Tags are checked in order and only the first popup found is removed, so the removal
			// and the new show commit together in one transaction.
			if(null == curr)
				curr = this._a.getFragmentManager().findFragmentByTag("youtubedialog");
			if(null == curr)
				curr = this._a.getFragmentManager().findFragmentByTag("soundclouddialog");
			
			if(null != curr)
				ft.remove(curr);

			// show can throw IllegalStateException once the activity has saved its state; the
			// popup is then simply not shown.
			try
			{
				this.show(ft, "youtubecastdialog");
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	public void setTrack(Track t)
	{
		this._t = t;
	}

	/**
	 * Only records the skip; the skip itself runs in onDismiss once the dialog is gone.
	 */
	void remoteNext()
	{
		_actionAfterDismiss = NEXT;
		this._dismiss();
	}

	void remotePrev()
	{
		_actionAfterDismiss = PREV;
		this._dismiss();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The listener is set on every resume. Only key-down events are consumed: left and right
		// close the popup with PREV or NEXT, space and enter toggle play, and up and down step
		// through the track's videos.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface di, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
			        {
						case KeyEvent.KEYCODE_DPAD_LEFT:
							_actionAfterDismiss = PREV;
							_dismiss();
							return true;
			        	case KeyEvent.KEYCODE_SPACE:
			        	case KeyEvent.KEYCODE_ENTER:
							_togglePlayButton();
							return true;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							_actionAfterDismiss = NEXT;
							_dismiss();
							return true;
						case KeyEvent.KEYCODE_DPAD_UP:
							_up();
							return true;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							_down();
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
		this._setPlayerSize();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v;

		// If inflation fails, the popup closes and returns no view.
		try{
			v = inflater.inflate(R.layout.youtubecastpopup, container, false);
		}
		catch(android.view.InflateException e){
			this._dismiss();
			return null;
		}
		
		Dialog d = this.getDialog();

		if(null != d)
		{
			Window w = d.getWindow();

			if(null != w)
			{
				// Transparent background and no title bar, and the activity behind is not dimmed.
				w.setBackgroundDrawable(new ColorDrawable(0));
				w.requestFeature(Window.FEATURE_NO_TITLE);
				w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

			// Outside touches do not close it, so the buttons, keys or cancel are the only ways
			// out.
			d.setCanceledOnTouchOutside(false);
		}

		this._t_play = (ImageView) v.findViewById(R.id.t_play_p);
        View prev = (View) v.findViewById(R.id.t_prev_p);
        View next = (View) v.findViewById(R.id.t_next_p);
        this._t_down = (ImageView) v.findViewById(R.id.t_down_p);
        this._t_up   = (ImageView) v.findViewById(R.id.t_up_p);
        View stop = (View) v.findViewById(R.id.t_stop_p);
        this._title = (TextView) v.findViewById(R.id.title_p);
        this._position = (TextView) v.findViewById(R.id.position_p);
        this._thumb = (ImageView) v.findViewById(R.id.thumb);

        // Fills in the title and position from the track before a video is known; _initMedia
        // refreshes them.
        this._setInfo(this._playingVideo);
		 
		this._t_play.setOnClickListener(null);
		this._t_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				_togglePlayButton();
			}
		});
		
		prev.setOnClickListener(null);
		prev.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
                {
                    _actionAfterDismiss = PREV;
                    _dismiss();
                }
            });

		next.setOnClickListener(null);
		next.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
                {
                    _actionAfterDismiss = NEXT;
					_dismiss();
                }
            });
		
		stop.setOnClickListener(null);
        stop.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
            {
				_actionAfterDismiss = STOP;
				_dismiss();
            }
        });

        this._t_up.setOnClickListener(null);
        this._t_up.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
        		_up();
            }
        });
        
        this._t_down.setOnClickListener(null);
        this._t_down.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	_down();
            }
        });

		((ImageView) v.findViewById(R.id.ytube_p)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Opens the current video in whatever handles the vnd.youtube scheme, using the ID
				// of _playingVideo.
				String uri = "vnd.youtube:"+_playingVideo.getID();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
			}
		});

		this._setPlayerSize();
		this._initMedia();
		return v;
	}
	
	private void _initMedia()
	{
		if(null == this._t){
			// No track was handed over (e.g. the system recreated the popup), so it closes itself.
			this._dismiss();
			return;
		}
		MonoVideo v = this._t.getChosenVideo();
		if(null != v){
			// Missing metadata is fetched on the thread pool, and YouTubeDataFetchComplete redraws
			// the info when it arrives.
			if(!v.getDataFetched()){
				new YouTubeDataFetcherV3(v,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			this._setInfo(v);
		}

		// A track that is already playing or paused is not restarted when its source is YouTube:
		// only a paused track gets its button set to the play icon. Any other source, or a stopped
		// track, loads and plays the chosen video.
		if(this._t.isPlaying() || this._t.isPaused()){
			this._playingVideo = v;
			
			if(this._t.getSource().equals("YouTube")){
			
				if(this._t.getState() == Track.PAUSED)
					this._playButtonToPlay();
					
			}else{
				this._loadVideo(v,true);
			}
		}else{
			this._loadVideo(v,true);
		}
	}
	
	/**
	 * Flips the icon according to the current track state, and leaves the actual pause or resume
	 * to TrackPlayer.notifyPlayPause.
	 */
	private void _togglePlayButton(){
		if(this._t.isPlaying())
			this._playButtonToPlay();
		else
			this._playButtonToPause();
		TrackPlayer.notifyPlayPause(true);
	}

	/**
	 * Shows the highlighted pause image at once, then a Timer swaps in the play image through
	 * UpdateButtonImage after 200 ms.
	 */
	private void _playButtonToPlay(){
		this._t_play.setImageResource(R.drawable.t_pause_h1);
		new Timer().schedule(new UpdateButtonImage(this._a,this._t_play,R.drawable.t_play), 200);
	}

	private void _playButtonToPause(){
		this._t_play.setImageResource(R.drawable.t_play_h1);
		new Timer().schedule(new UpdateButtonImage(this._a,this._t_play,R.drawable.t_pause), 200);
	}
	
	/**
	 * Safe to call from any thread because the icon change is posted to the activity's UI thread;
	 * a null or non-playing track shows the play icon.
	 */
	void updateUI(){
		this._a.runOnUiThread(new Runnable(){
			public void run(){
				if(null == _t || !_t.isPlaying())
					_playButtonToPlay();
				else
					_playButtonToPause();
			}
		});
	}

	void stopDismiss()
	{
		_actionAfterDismiss = STOP;
		this._dismiss();
	}

	/**
	 * Catches the IllegalStateException that dismiss can throw, for example after a state save, so
	 * callers never see it.
	 */
	private void _dismiss()
	{
		try
		{
			this.dismiss();
		}
		catch(IllegalStateException e)
		{
			e.getMessage();
		}
	}

	@Override
	public void onDismiss(DialogInterface di)
	{
		// Unregisters from the activity before making any transport call.
		this._a.setYouTubeCastPopup(null);

		// carry out the transport action that closed the popup
		switch (this._actionAfterDismiss)
		{
			// The switch has no default, so STOP and any other unlisted value make no call.
			case NOWT:
				break;
			case NEXT:
				TrackPlayer.notifyNext();
				break;
			case PREV:
				TrackPlayer.notifyPrev();
				break;
		}

		MonoApp.YOUTUBEPOPUPSHOWING = false;
	}

	/**
	 * Pauses or resumes directly through TrackPlayer based on whether _t is playing; _t must be
	 * non-null.
	 */
	void remotePausePlay()
	{
		if(_t.isPlaying())
			TrackPlayer.pause();
		else
			TrackPlayer.resume();
	}

	/**
	 * Highlights the up button for 500 ms, then loads the prior video of the player's current
	 * track without playing it; nothing loads when there is no player or track.
	 */
	private void _up()
	{
		_t_up.setImageResource(R.drawable.t_up4n_h);
		new Timer().schedule(new UpdateButtonImage(this._a,_t_up,R.drawable.t_up4n), 500);
		TrackPlayer tp = MonoApp.getTrackPlayer();
		if(null == tp)
			return;
		Track t = tp.getTrack();
		if(null == t)
			return;
		this._loadVideo(t.getPriorVideo(),false);
	}
	
	/**
	 * Mirror of _up, loading the next video of the player's current track.
	 */
	private void _down()
	{
		_t_down.setImageResource(R.drawable.t_down4n_h);
		new Timer().schedule(new UpdateButtonImage(this._a,_t_down,R.drawable.t_down4n), 500);
		TrackPlayer tp = MonoApp.getTrackPlayer();
		if(null == tp)
			return;
		Track t = tp.getTrack();
		if(null == t)
			return;
		this._loadVideo(t.getNextVideo(),false);
	}

	@Override
	public void onCancel(DialogInterface di)
	{
		_actionAfterDismiss = STOP;
		this._dismiss();
	}

	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
		this._a = (MonoListActivity)a;
		this._a.setYouTubeCastPopup(this);
	}

	/**
	 * Does nothing unless casting. It records the video and sends it with its index in the track
	 * to the service, unless its domain is blocked or there is no service. It then fetches missing
	 * data and redraws the info, and when play is true it also asks the activity to play the
	 * track.
	 */
	private void _loadVideo(MonoVideo v, boolean play)
	{
		if(null == v)
			return;

		if(MonoApp.isCasting()){
			this._playingVideo = v;

			MonoClientService service = MonoApp.monoService();
			if(!v.isDomainBlocked() && null != service)
				service.castYouTube(v, this._t.getVideoPos(v));

			if(!v.getDataFetched())
				new YouTubeDataFetcherV3(v,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			this._setInfo(v);

			if(play)
				this._a.play(this._t);
		}
	}

	/**
	 * Posted to the UI thread because the background data fetcher also calls it. With getPosition
	 * 0, getVideoPos 2 and 5 videos, %2d gives the text "T: 1 V: 3/ 5".
	 */
	private void _setInfo(MonoVideo v)
	{
		this._a.runOnUiThread(new Runnable(){
			public void run(){

				if(null != _t){
					if(null != _title)
						_title.setText(_t.getArtist()+": "+ _t.getTitle());
					
					YouTubePlayerCastPopup.this._setCastInfo(v);
					
					if(null != _position)
						_position.setText(
							String.format(
								Locale.US,"T:%2d V:%2d/%2d",
								_t.getPosition()+1,
								_t.getVideoPos(v)+1,
								_t.getVideoListSize()
							)
						);
				}
			}
		});
	}

	/**
	 * Does the same wiring as onAttach, for callers that set the activity themselves.
	 */
	public void setActivity(Activity a)
	{
		this._a = (MonoListActivity) a;
		this._a.setYouTubeCastPopup(this);
	}

	/**
	 * Loads the large image URL into _thumb; a null video or missing view leaves the thumbnail
	 * unchanged.
	 */
	private void _setCastInfo(MonoVideo v)
	{
		if(null != v)
		{
			if(null != this._thumb)
				MonoApp.displayImage(v.getLargeImageURL(), this._thumb);
		}
	}

	/**
	 * Listener callback that fires once a video's metadata has been fetched, and redraws the info
	 * for it.
	 */
	public void YouTubeDataFetchComplete(MonoVideo v){
		this._setInfo(v);
	}

	/**
	 * Redraws the info for the given video and starts a metadata fetch when it has none.
	 */
	public void chromecastBlockedSkipUpdate(MonoVideo v){
		this._setInfo(v);
		if(!v.getDataFetched())
			new YouTubeDataFetcherV3(v,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void _setPlayerSize(){}
	public void setListener(YouTubePlayerFragListener listener){}
	private interface YouTubePlayerFragListener
	{
	}
}

/*
 * Shows a playlist in a ListView with previous, play/pause and next buttons and a progress bar,
 * and relays playback between that list, the playing service, the track player and the YouTube and
 * SoundCloud popup players. The playlist comes from saved state, from one of the app's shared
 * playlists named by the intent's "ptype" extra (copied through a Parcel), or from a "playlist"
 * extra. Transport commands go first to whichever popup is open, and otherwise walk the track
 * list, matching tracks by object identity. A Timer counts the remaining play time down in 200 ms
 * steps, keeps it in the playlist and redraws the bar. The views, the adapter, the menu id and the
 * hooks such as _initialize, _doShare, _blurView and _showHelp are left for subclasses, because
 * _t_play, _t_prev, _t_next, _theList and _adapter are never assigned here.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.slidingmenu.SlidingMenu;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the player, fetcher and popup listener interfaces, so callbacks from those components
 * land here and go on to the list adapter, the transport buttons or the open popup.
 */
public class MonoListActivity extends AppCompatActivity implements TrackPlayerListener,
        VideoIDFetcherListener,
        YouTubePlayerFragListener,
        SoundCloudPlayerFragPopup.SoundCloudPlayerFragListener,
        SoundCloudTrackFetcher.SoundCloudTrackFetcherListener {
    /**
     * The playlist on screen. It may be null, and every use checks for that. Its position, play
     * state, remaining length and max length are also the shared state the progress counter reads
     * and writes.
     */
    protected MonoPlaylist _playlist;
    /**
     * Compared with ==, not equals, against the playlist's entries in _prev, _next and
     * _getTrackPosition. It must therefore be the very object held in _playlist for navigation to
     * find it.
     */
    protected Track _playingTrack;
    protected ListView _theList;
    protected BaseAdapter _adapter;
    protected int PLAYING_COLOR;
    protected int STOPPED_COLOR;
    /**
     * Read from the same colour resource as PLAYING_COLOR in onCreate.
     */
    protected int HIGHLIGHT_COLOR;
    protected ImageView _t_next;
    protected ImageView _t_prev;
    protected ImageView _t_play;
    protected ProgressBar _t_progress;
    /**
     * Chooses what videoFetchComplete does once a video is fetched. It is reset to NONE after
     * every completion, so it has to be set again before each fetch.
     */
    protected YOUTUBEREQTYPE _youtubereq;
    protected enum YOUTUBEREQTYPE {
        NONE,
        POPUP,
        LIST,
        PLAYER
    }
    /**
     * Item ids for the pin submenu, which _processPinMenuClick maps to Track.PINSTATE values. They
     * start at 1.
     */
    private final static int PIN_NONE = 1;
    private final static int PIN_SOUNDCLOUD = 2;
    private final static int PIN_FILE = 3;
    private final static int PIN_YOUTUBE = 4;
    private final static int PIN_SUBSONIC = 5;
    private final static int PIN_FANBURST = 6;
    /**
     * The single progress Timer, or null when no countdown runs. UpdateProgressBar reschedules
     * itself only while this is non-null.
     */
    private Timer _counter;
    /**
     * Created on the main thread in onCreate and handed to every track by _bindUItoTracks.
     */
    private Handler _handler;
    private YouTubePlayerFragPopup _ytpopup;
    private YouTubePlayerFragPopupV2 _ytpopupV2;
    /**
     * Playback position of the V2 YouTube popup. It is captured in onPause, saved under "ytpos"
     * and given back to the popup in onResume.
     */
    private int _ytPos;
    private YouTubePlayerCastPopup _ytcastpopup;
    /**
     * A non-null popup field means that popup is showing. The transport routing methods test these
     * fields to decide where a command goes.
     */
    private SoundCloudPlayerFragPopup _scpopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLAYING_COLOR = getResources().getColor(R.color.textviewbusy);
        STOPPED_COLOR = getResources().getColor(R.color.textviewfree);
        HIGHLIGHT_COLOR = getResources().getColor(R.color.textviewbusy);
        _youtubereq = YOUTUBEREQTYPE.NONE;
        _ytPos = 0;
        // The same key is read again in _handleBundle, so restored state gives the same value on
        // both paths.
        if(savedInstanceState != null && savedInstanceState.containsKey("ytpos"))
            _ytPos = savedInstanceState.getInt("ytpos");
        _counter = null;
        _handler = new Handler();

        // Ends the busy spinner that this class starts before launching another activity.
        BusySpin.stop();
    }


    @Override
    protected void onPause() {
        // Captured before super.onPause while the popup can still be queried. Resetting to 0 when
        // there is no popup keeps an old position from being restored later.
        if(_ytpopupV2 != null)
            _ytPos = _ytpopupV2.getPos();
        else
            _ytPos = 0;
        super.onPause();
        // Stops the Timer while the activity is hidden. onResume restarts it through
        // _configPlayingPlaylist when the playlist is playing.
        _cancelCounter();
    }
    @Override
    public void onResume() {
        super.onResume();

        MonoApp.reinitialize(this);
        // If this playlist is playing, it is pushed back to the service and the counter restarts
        // before the UI is bound.
        if(_playlist != null && _playlist.isPlaying())
            _configPlayingPlaylist();
        // Rebinds every track to this activity's adapter and handler so track changes refresh this
        // list.
        _bindUItoTracks();
        if((_playlist != null) && _playlist.isPlaying())
            _makeCurrentSelectionVisible();
        // Assumes the subclass has set _adapter by now, since it is dereferenced without a check.
        _adapter.notifyDataSetChanged();

        if(_ytpopupV2 != null)
            _ytpopupV2.restoreState(_ytPos);

        BusySpin.stop();
    }

    private void _configPlayingPlaylist() {
        MonoClientService service = MonoApp.monoService();
        if(service != null) {
            service.setPlaylist(_playlist);
            service.setPlayingTrack(_playingTrack);
        }
        // A YouTube track playing locally, not cast, is paused here. The check that follows then
        // sees it as not playing, shows the play icon and starts no counter.
        if(_playingTrack != null && _playingTrack.getSource().equals("YouTube") && !MonoApp.isCasting() && _playingTrack.isPlaying())
            _playingTrack.pause();

        if(_playingTrack != null && _playingTrack.isPlaying()) {
            if(!MonoApp.isCasting()) {
                // The track's counter restarts from its remaining time, and _resumeCounter then
                // redraws the bar from the same value. Both are skipped while casting.
                _playingTrack.startCounter(_playingTrack.getRemTime());
                _resumeCounter();
            }
            _t_play.setImageResource(R.drawable.t_pause);
        } else
            _t_play.setImageResource(R.drawable.t_play);
        // Registers this activity as the player's listener even when nothing is playing.
        TrackPlayer.setListener(this);
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // Only the Spotify request code reaches super and MonoApp. Results for any other request
        // code are ignored.
        if(request == MonoApp.spotify_requestcode) {
            super.onActivityResult(request, response, data);
            MonoApp.onSpotifyResult(response, data);
        }
    }

    /**
     * Order matters here. The bundle is read first so _playlist exists, then the subclass hook
     * builds the views and adapter, then the buttons are wired, and only then is the list
     * scrolled.
     */
    protected void _init(Bundle savedInstanceState, int slidingMenuId) {
        _handleBundle(savedInstanceState);
        _initialize();
        _setTransportCallbacks();
        _makeCurrentSelectionVisible();

        // Every layout except slidingmenuplaylist gets a left sliding menu attached around the
        // content.
        if(slidingMenuId != R.layout.slidingmenuplaylist) {
            SlidingMenu menu = new SlidingMenu(this);
            menu.setMode(SlidingMenu.LEFT);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            menu.setShadowWidthRes(R.dimen.shadow_width);
            menu.setShadowDrawable(R.drawable.shadow);
            menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            menu.setFadeDegree(0.35f);
            menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            menu.setMenu(slidingMenuId);
        }
    }

    private void _bindUItoTracks() {
        // Does nothing when there is no playlist.
        if(_playlist != null)
            for(Track track: _playlist.getTracks()) {
                track.setAdapter(_adapter);
                track.setHandler(_handler);
            }
    }

    private void _setTransportCallbacks() {
        _t_play.setOnClickListener(null);
        _t_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before _playPause, so the loop count resets only when play starts from a
                // stopped state.
                _manageLoopCount();
                _playPause();
            }
        });

        _t_prev.setOnClickListener(null);
        _t_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _prev();
            }
        });

        _t_next.setOnClickListener(null);
        _t_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _next();
            }
        });
    }

    /**
     * Restored state takes precedence. Otherwise the intent is read, and track numbering and the
     * local-file check run afterwards on either path.
     */
    private void _handleBundle(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("ytpos"))
                _ytPos = savedInstanceState.getInt("ytpos");
            _playlist = savedInstanceState.getParcelable("playlist");
            if(_playlist != null) {
                // A restored clipboard playlist takes its tracks from MonoApp.mainPlaylist, so it
                // shows the current clipboard instead of the tracks that were parceled.
                if(_playlist.isClipboardPlaylist()) {
                    _playlist.setTracks(MonoApp.mainPlaylist.getTracks());
                }
                _playingTrack = _playlist.getTrackAtCurPos();
                // If the restored playlist was playing, the progress counter resumes from the
                // restored track's remaining time.
                if(_playlist.getState() == Track.PLAYING)
                    _resumeCounter();
            }
        } else {
            Intent intent = getIntent();
            if(intent != null) {
                String ptype = intent.getStringExtra("ptype");
                MonoPlaylist tmplist = null;
                // A null or empty ptype, an unknown ptype, or a named shared playlist that is null
                // all fall through to the "playlist" parcelable extra.
                if (ptype == null || ptype.isEmpty())
                    tmplist = null;
                else {
                    if (ptype.equals("playing")) {
                        if(MonoApp.monoService() != null)
                            tmplist = MonoApp.monoService().getPlaylist();
                    }
                    else if (ptype.equals("clipboard"))
                        tmplist = MonoApp.mainPlaylist;
                    else if (ptype.equals("last"))
                        tmplist = MonoApp.lastPlaylist;
                    else if (ptype.equals("cache"))
                        tmplist = MonoApp.cachePlaylist;
                }
                // Writing to a Parcel and reading back through CREATOR gives a new MonoPlaylist
                // object, so changes made here act on that object and not on the shared one.
                if (tmplist != null) {
                    // copy the playlist through a parcel
                    Parcel parcel = Parcel.obtain();
                    tmplist.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    _playlist = (MonoPlaylist) MonoPlaylist.CREATOR.createFromParcel(parcel);
                    // For the playing list, the service is told to use the copy's current track,
                    // so the service and this activity refer to the same Track object.
                    if(ptype.equals("playing")) {
                        MonoClientService service = MonoApp.monoService();
                        if (service != null) {
                            if (_playlist != null)
                                service.setPlayingTrack(_playlist.getTrackAtCurPos());
                        }
                    }
                }
                else
                    _playlist = intent.getParcelableExtra("playlist");
            }
            if(_playlist != null)
                _playingTrack = _playlist.getTrackAtCurPos();
            else
                _playingTrack = null;
            // Runs only on a fresh open, not on restore. The playlist opened before this one
            // becomes the one returned for ptype "last".
            MonoApp.lastPlaylist = MonoApp.lastLoadedPlaylist;
            MonoApp.lastLoadedPlaylist = _playlist;
        }
        if(_playlist != null) {
            // Numbering and the Subsonic local-file check run whichever path supplied the
            // playlist.
            _playlist.doTrackNumbering();
            SubsonicUtils.checkPlaylistForLocalFiles(_playlist);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if(inflater != null) {
            // getMenuId lets a subclass choose the menu.
            inflater.inflate(getMenuId(), menu);
        }
        // Shows the pause icon when the menu is built while the playlist plays.
        if(_playlist != null && _playlist.getState() == Track.PLAYING)
            _t_play.setImageResource(R.drawable.t_pause);
        MonoApp.setupChromecastMenu(this, menu);
        return true;
    }

    protected int getMenuId() {
        return R.menu.playlistmenu;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("ytpos", _ytPos);
        if(_playlist != null) {
            // The saved position is the index of the playing track found through List.indexOf, or
            // -1 when there is no playing track, so _handleBundle restores the right current
            // track.
            int pos = _playingTrack != null ? _playlist.getTracks().indexOf(_playingTrack) : -1;
            _playlist.setPos(pos);
        }
        savedInstanceState.putParcelable("playlist", _playlist);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each open popup recomputes its size for the new configuration.
        if(_ytpopup != null)
            _ytpopup.setPopupSize();
        if(_ytpopupV2 != null)
            _ytpopupV2.setPopupSize();
        if(_ytcastpopup != null)
            _ytcastpopup.setPopupSize();
        if(_scpopup != null)
            _scpopup.setPopupSize();
        if(MonoContext.getShowPopup() != null)
            MonoContext.getShowPopup().prepImageView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from the player so no callbacks arrive after it is destroyed.
        TrackPlayer player = _getTrackPlayer();
        if(player != null)
            player.unregisterListener(this);
    }

    /**
     * Queues a copy of the track after the current one when the service already has a playlist. Otherwise it
     * starts playing the track at once.
     */
    protected void _playNext(Track track) {
        MonoPlaylist playlist = null;
        MonoClientService service = MonoApp.monoService();
        if(service != null)
            playlist = service.getPlaylist();

        if(playlist == null) {
            _play(track, this, true);
            _adapter.notifyDataSetChanged();
        } else {
            // The queued clone has its playing flag cleared so it does not show as playing before
            // its turn.
            Track tr = track.clone();
            tr.setIsPlaying(false);
            playlist.addTrackNext(tr);
        }
    }

    private TrackPlayer _getTrackPlayer() {
        return MonoApp.getTrackPlayer();
    }

    /**
     * Picks the source icon by comparing source strings. The noSource icon is used only when no
     * known source matches. Any other source leaves the image unchanged.
     */
    private void _setPlayingButtonImage(Track track, ImageView button) {
        if(track.getSource().equals("MediaStore"))
            button.setImageResource(R.drawable.filebtn);
        else if(track.getSource().equals("YouTube"))
            button.setImageResource(R.drawable.youtubebtn);
        else if(track.getSource().equals("SoundCloud"))
            button.setImageResource(R.drawable.soundcloudbtn);
        else if(track.getSource().equals("Subsonic"))
            button.setImageResource(R.drawable.subbtn);
        else if(track.getSource().equals("SubsonicLocal"))
            button.setImageResource(R.drawable.subfilebtn);
        else if(track.getSource().equals("Fanburst"))
            button.setImageResource(R.drawable.fanburstbtn);
        else if(track.getNoSource())
            button.setImageResource(R.drawable.cancelbtn2);
    }

    /**
     * Same source order as the playing icons but uses the paused variants.
     */
    private void _setPausedButtonImage(Track track, ImageView button) {
        if(track.getSource().equals("MediaStore"))
            button.setImageResource(R.drawable.filebtn_p);
        else if(track.getSource().equals("YouTube"))
            button.setImageResource(R.drawable.youtubebtn_p);
        else if(track.getSource().equals("SoundCloud"))
            button.setImageResource(R.drawable.soundcloudbtn_p);
        else if(track.getSource().equals("Subsonic"))
            button.setImageResource(R.drawable.subbtn_p);
        else if(track.getSource().equals("SubsonicLocal"))
            button.setImageResource(R.drawable.subfilebtn_p);
        else if(track.getSource().equals("Fanburst"))
            button.setImageResource(R.drawable.fanburstbtn_p);
        else if(track.getNoSource())
            button.setImageResource(R.drawable.cancelbtn2);
    }

    /**
     * A stopped track shows its pin state. A Subsonic pin uses the file icon when the source is
     * "SubsonicLocal". Unlisted states leave the image unchanged.
     */
    private void _setStoppedButtonImage(Track track, ImageView button) {
        switch(track.getPinState()){
            case NOPIN:
                button.setImageResource(R.drawable.playbtn6);
                break;
            case FILE:
                button.setImageResource(R.drawable.play_file);
                break;
            case GOOGLEMUSIC:
                button.setImageResource(R.drawable.play_gmusic);
                break;
            case SOUNDCLOUD:
                button.setImageResource(R.drawable.play_soundcloud);
                break;
            case YOUTUBE:
                button.setImageResource(R.drawable.play_youtube);
                break;
            case RDIO:
                button.setImageResource(R.drawable.play_rdio);
                break;
            case SUBSONIC:
                if(track.getSource().equals("SubsonicLocal"))
                    button.setImageResource(R.drawable.play_subfile);
                else
                    button.setImageResource(R.drawable.play_sub);
                break;
            case FANBURST:
                button.setImageResource(R.drawable.play_fanburst);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true whenever any popup is open. The command goes only to the first non-null one,
     * checked in the order SoundCloud, YouTube, YouTube V2, cast. A true result tells remoteNext
     * to leave the list alone.
     */
    private boolean _popupNext() {
        boolean popup = false;
        if(_scpopup != null || _ytpopup != null || _ytpopupV2 != null || _ytcastpopup != null) {
            popup = true;
            if(_scpopup != null)
                _scpopup.remoteNext();
            else if(_ytpopup != null)
                _ytpopup.remoteNext();
            else if(_ytpopupV2 != null)
                _ytpopupV2.remoteNext();
            else if(_ytcastpopup != null)
                _ytcastpopup.remoteNext();
        }
        return popup;
    }

    /**
     * Same routing and return value as _popupNext, but for the previous track.
     */
    private boolean _popupPrev() {
        boolean popup = false;
        if(_scpopup != null || _ytpopup != null || _ytpopupV2 != null || _ytcastpopup != null) {
            popup = true;
            if(_scpopup != null)
                _scpopup.remotePrev();
            else if(_ytpopup != null)
                _ytpopup.remotePrev();
            else if(_ytpopupV2 != null)
                _ytpopupV2.remotePrev();
            else if(_ytcastpopup != null)
                _ytcastpopup.remotePrev();
        }
        return popup;
    }

    /**
     * Same routing and return value as _popupNext, but toggles play and pause.
     */
    private boolean _popupPausePlay() {
        boolean popup = false;
        if(_scpopup != null || _ytpopup != null || _ytpopupV2 != null || _ytcastpopup != null) {
            popup = true;
            if(_scpopup != null)
                _scpopup.remotePausePlay();
            else if(_ytpopup != null)
                _ytpopup.remotePausePlay();
            else if(_ytpopupV2 != null)
                _ytpopupV2.remotePausePlay();
            else if(_ytcastpopup != null)
                _ytcastpopup.remotePausePlay();
        }
        return popup;
    }

    /**
     * Only the cast popup is told about the video.
     */
    public void updateYouTubeCastPopup(MonoVideo video) {
        if(_ytcastpopup != null)
            _ytcastpopup.chromecastBlockedSkipUpdate(video);
    }

    /**
     * Only the first YouTube popup gets the toggle here.
     */
    @Override
    public void notifyLocalYouTubePlayPause() {
        if(_ytpopup != null)
            _ytpopup.remotePausePlay();
    }

    /**
     * At most one popup is refreshed, in the order SoundCloud, cast, YouTube.
     */
    private void _updatePopupUIs() {
        if(_scpopup != null)
            _scpopup.updateUI();
        else if(_ytcastpopup != null)
            _ytcastpopup.updateUI();
        else if(_ytpopup != null)
            _ytpopup.updateUI();
    }

    public void playButtonToPlay() {
        _t_play.setImageResource(R.drawable.t_play);
    }

    public void playButtonToPause() {
        _t_play.setImageResource(R.drawable.t_pause);
    }

    @Override
    public void updateUI() {
        // runOnUiThread lets player callbacks call this from any thread. Views are touched only on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_adapter != null)
                    _adapter.notifyDataSetChanged();
                if(_playingTrack != null) {
                    // The play/pause icon follows the playing track's paused flag.
                    if(_playingTrack.isPaused())
                        _t_play.setImageResource(R.drawable.t_play);
                    else
                        _t_play.setImageResource(R.drawable.t_pause);
                }
                _updatePopupUIs();
            }
        });
    }

    public void setPosition(int position) {
        if(_playlist != null)
            _playlist.setPos(position);
    }

    /**
     * Also moves the playlist position to the track's own stored position.
     */
    public void setPlayingTrack(Track track) {
        _playingTrack = track;
        if(_playingTrack != null)
            setPosition(_playingTrack.getPosition());
    }

    public BaseAdapter getBaseAdapter() {
        return _adapter;
    }

    /**
     * Setting a popup blurs the list behind it, and clearing it with null unblurs it. Both are
     * hooks a subclass may fill.
     */
    public void setYouTubePopup(YouTubePlayerFragPopup popup) {
        _ytpopup = popup;
        if(_ytpopup == null)
            _unblurView();
        else
            _blurView();
    }

    public void setYouTubePopupV2(YouTubePlayerFragPopupV2 popup) {
        _ytpopupV2 = popup;
        if(_ytpopupV2 == null)
            _unblurView();
        else
            _blurView();
    }

    public void setYouTubeCastPopup(YouTubePlayerCastPopup popup) {
        _ytcastpopup = popup;
        if(_ytcastpopup == null)
            _unblurView();
        else
            _blurView();
    }

    public void setSoundCloudPopup(SoundCloudPlayerFragPopup popup) {
        _scpopup = popup;
        if(_scpopup == null)
            _unblurView();
        else
            _blurView();
    }
    public YouTubePlayerFragPopup getYouTubePopup() {
        return _ytpopup;
    }

    public YouTubePlayerFragPopupV2 getYouTubePopupV2() {
        return _ytpopupV2;
    }

    public YouTubePlayerCastPopup getYouTubeCastPopup() {
        return _ytcastpopup;
    }

    public SoundCloudPlayerFragPopup getSoundCloudPopup() {
        return _scpopup;
    }

    /**
     * The bar and the playlist's lengths go to zero before the Timer is cancelled.
     */
    @Override
    public void stopCounter() {
        _setProgress(0);
        _setProgressMax(0);
        _cancelCounter();
    }

    /**
     * The max is set before the progress, because _setProgress draws max minus remaining. Example:
     * length 180000 and remLen 60000 give a bar at 120000 of 180000. Cancelling first keeps only
     * one Timer running, and the first tick comes 200 ms later.
     */
    private void _startCounter(int length, int remLen) {
        _setProgressMax(length);
        _setProgress(remLen);
        _cancelCounter();
        _counter = new Timer();
        _counter.schedule(new UpdateProgressBar(), 200);
    }

    /**
     * Timer.cancel drops the pending task. Setting the field to null also stops a task that is
     * already running from scheduling another.
     */
    private void _cancelCounter() {
        if(_counter != null) {
            _counter.cancel();
            _counter = null;
        }
    }

    @Override
    public void startCounter(int length) {
        // A fresh start has the whole length remaining.
        _startCounter(length, length);
    }

    private void _resumeCounter() {
        // Registers this activity as listener again before restarting from the playing track's
        // stream length and remaining time.
        TrackPlayer.setListener(this);
        if(_playingTrack != null)
            _startCounter(_playingTrack.getStreamLength(),_playingTrack.getRemTime());
    }

    // Counts the remaining length down every 200 ms and reschedules itself
    private class UpdateProgressBar extends TimerTask {
        public UpdateProgressBar() {
            super();
        }

        @Override
        public void run() {
            if(_playlist != null) {
                // The remaining time comes back from the playlist on each tick, because
                // _setProgress stores it there. Example: 500 gives 300 and a reschedule. The next
                // tick turns 300 into 100 and stops, since 100 is not above 200.
                int rem = _playlist.getRemLen() - 200;
                if(rem < 0)
                    rem = 0;
                if(rem > 200 && _counter != null)
                    _counter.schedule(new UpdateProgressBar(), 200);
                final int progress = rem;
                // The bar is updated on the UI thread, and only while a track is playing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(_playingTrack != null)
                            _setProgress(progress);
                    }
                });
            }
        }
    }

    /**
     * The max is stored in the playlist as well, where _setProgress reads it. The SoundCloud popup
     * is given the same max for the player's current track.
     */
    private void _setProgressMax(int max) {
        if(_t_progress != null)
            _t_progress.setMax(max);
        if(_playlist != null)
            _playlist.setMaxLen(max);
        TrackPlayer tp = MonoApp.getTrackPlayer();
        if(tp != null) {
            if(_scpopup != null)
                _scpopup.setProgressMax(tp.getTrack(), max);
        }
    }

    /**
     * The bar shows elapsed time as max minus remaining, while the playlist keeps the remaining
     * value. Without a playlist the bar is not touched.
     */
    private void _setProgress(int progress) {
        if(_playlist != null) {
            if (_t_progress != null)
                _t_progress.setProgress(_playlist.getMaxLen() - progress);
            _playlist.setRemLen(progress);
        }
        TrackPlayer tp = MonoApp.getTrackPlayer();
        if(tp != null) {
            if(_scpopup != null)
                _scpopup.setProgress(tp.getTrack(), progress);
         }
    }

    @Override
    public void displayRemoteChromecastMsg(JSONObject msgIn2Out) {
        if(_ytcastpopup != null)
            _ytcastpopup.stopDismiss();
        if(_scpopup != null)
            _scpopup.stopDismiss();
        _showMsg(msgIn2Out);
    }


    @Override
    public void dismissPopups() {
        if(_ytcastpopup != null)
            _ytcastpopup.stopDismiss();
        if(_ytpopup != null)
            _ytpopup.stopDismiss();
        if(_ytpopupV2 != null)
            _ytpopupV2.stopDismiss();
    }

    /**
     * The text comes from the "msg2others" key. A null object or a missing key falls back to a
     * fixed message.
     */
    private void _showMsg(JSONObject msgIn2Out) {
        String msg = "";
        if(msgIn2Out != null) {
            try {
                msg = msgIn2Out.getString("msg2others");
            } catch(JSONException e) {
                e.printStackTrace();
                msg = "Empty message\nfrom Chromecast";
            }
        } else
            msg = "Empty message\nfrom Chromecast";
        MonoContext.toastThis(this, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Searches by identity and returns the index of the matching object, or -1 when there is no
     * playlist or no match. Example: the third entry gives 2.
     */
    private int _getTrackPosition(Track track) {
        int i = 0;
        Boolean found = false;
        if(_playlist != null)
            for (Track iter : _playlist.getTracks()) {
                if (iter == track) {
                    found = true;
                    break;
                } else
                    i++;
            }
        return found ? i : -1;
    }

    /**
     * Playing and paused tracks share the playing background and differ only in icon. A stopped
     * track with no source gets the cancel icon, otherwise its pin-state icon. A null track
     * changes nothing.
     */
    protected void _setTrackBackground(Track track, ImageView button, View theView){
        if(track == null)
            return;
        if(track.isPlaying()) {
            theView.setBackgroundColor(PLAYING_COLOR);
            _setPlayingButtonImage(track, button);
        } else if(track.isPaused()) {
            theView.setBackgroundColor(PLAYING_COLOR);
            _setPausedButtonImage(track, button);
        } else {
            theView.setBackgroundColor(STOPPED_COLOR);
            if(track.getNoSource())
                button.setImageResource(R.drawable.cancelbtn2);
            else
                _setStoppedButtonImage(track, button);
        }
    }

    /**
     * Every click is passed on with the anchor view, so the pin submenu can open at the same
     * place.
     */
    protected void _showOverflowMenu(final Activity activity, View theView) {
        final View finalView = theView;
        PopupMenu popup = new PopupMenu(activity, theView);
        final int finalResId = R.menu.playlistmenuoverflow;
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(finalResId, popup.getMenu());
        MonoApp.setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                _processOverflowMenuClick(activity, finalView, item);
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
        popup.show();
    }

    protected void _showHelp() {
    }

    /**
     * Unmatched ids do nothing.
     */
    protected void _processOverflowMenuClick(Activity activity, View view, MenuItem item) {
        Intent subIntent;
        int id = item.getItemId();
        // items other than these need a network connection
        if(id == R.id.item_home || id == R.id.item_playingnow || id == R.id.item_musicconfig
                || id == R.id.item_pinall || id == R.id.item_subsoniclogin
                || MonoApp.checkConnection(activity))

            switch (id) {
                case R.id.item_eventbyloc:
                    BusySpin.start(activity);
                    activity.startActivity(new Intent(activity, MonoEventLocActivity.class));
                    break;
                case R.id.item_share:
                    _doShare();
                    break;
                case R.id.item_account:
                    BusySpin.start(activity);
                    activity.startActivity(new Intent(activity, MonoIntroActivity.class));
                    break;
                case R.id.item_help:
                    _showHelp();
                    break;
                case R.id.item_home:
                    activity.startActivity(new Intent(activity, MonoHomeActivity.class));
                    break;
                case R.id.item_info:
                    activity.startActivity(new Intent(activity, MonoInfoActivity.class));
                    break;
                case R.id.item_musicconfig:
                    activity.startActivity(new Intent(activity, MonoMusicConfigActivity.class));
                    break;
                case R.id.item_playingnow:
                    MonoApp.showPlayingPlaylist(activity);
                    break;
                case R.id.item_pinall:
                    _createPinSubMenu(view);
                    break;
                case R.id.item_subsoniclogin:
                    subIntent = new Intent(activity, MonoSubsonicActivity.class);
                    activity.startActivity(subIntent);
                    break;
                case R.id.item_subsonicdownload:
                    _doSubsonicDownloads();
                    break;
                default:
                    break;
            }
    }

    protected void _doShare() {
    }

    /**
     * Queues every Subsonic track that has no entry in the download map under "s", so tracks
     * already there are not queued again. Nothing is queued when the service is absent.
     */
    protected void _doSubsonicDownloads() {
        if(_playlist != null) {
            for (Track track : _playlist.getTracks()) {
                if (track.getSource().equals("Subsonic") &&
                        MonoSubsonic.getEntryFromDownloadMap("s", track.getIdSubsonic()) == null) {
                    if (MonoApp.monoService() != null) {
                        MonoClientService.qPut(track);
                    }
                }
            }
        }
    }

    /**
     * Builds the submenu in code. The ids come from the PIN_ constants and the order arguments put
     * the items top to bottom, with "None" first at order 0.
     */
    protected void _createPinSubMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        Menu muPopUp = popup.getMenu();
        MenuItem subMenuItem0 = muPopUp.add(Menu.NONE, PIN_NONE,  Menu.NONE, "None");
        subMenuItem0.setIcon(R.drawable.ic_action_halt);
        MenuItem subMenuItem1 = muPopUp.add(Menu.NONE, PIN_FILE, 1, "File");
        subMenuItem1.setIcon(R.drawable.file48);
        MenuItem subMenuItem2 = muPopUp.add(Menu.NONE, PIN_YOUTUBE, 2, "YouTube");
        subMenuItem2.setIcon(R.drawable.sc_youtube48);
        MenuItem subMenuItem3 = muPopUp.add(Menu.NONE, PIN_SOUNDCLOUD, 3, "SoundCloud");
        subMenuItem3.setIcon(R.drawable.sc_soundcloud48);
        MenuItem subMenuItem4 = muPopUp.add(Menu.NONE, PIN_SUBSONIC, 4, "Subsonic");
        subMenuItem4.setIcon(R.drawable.subsonic48);
        MonoApp.setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                _processPinMenuClick(item);
                return true;
            }
        });
        popup.show();
    }
    private void _processPinMenuClick(MenuItem item){
        // Any id not listed falls back to NOPIN, which then unpins the whole playlist.
        Track.PINSTATE pinstate = Track.PINSTATE.NOPIN;
        switch(item.getItemId()) {
            case PIN_NONE:
                pinstate = Track.PINSTATE.NOPIN;
                break;
            case PIN_SOUNDCLOUD:
                pinstate = Track.PINSTATE.SOUNDCLOUD;
                break;
            case PIN_FILE:
                pinstate = Track.PINSTATE.FILE;
                break;
            case PIN_YOUTUBE:
                pinstate = Track.PINSTATE.YOUTUBE;
                break;
            case PIN_SUBSONIC:
                pinstate = Track.PINSTATE.SUBSONIC;
                break;
            default:
                pinstate = Track.PINSTATE.NOPIN;
                break;
        }
        _pinAll(pinstate);
    }

    /**
     * Applies one pin state to every track and redraws the list.
     */
    protected void _pinAll(Track.PINSTATE pinstate){
        if(_playlist != null) {
            _playlist.pinAll(pinstate);
            _adapter.notifyDataSetChanged();
        }
    }

    protected void _initialize() {
    }

    @Override
    public void videoFetchComplete(Track track) {
        // The playlist position moves to the fetched track first, so a playlist parceled into the
        // next activity opens at that track.
        if(_playlist != null)
            _playlist.setPos(track.getPosition());
        Intent intent;
        switch(_youtubereq) {
            case POPUP:
                // POPUP uses the cast popup while casting and the local player popup otherwise.
                if(MonoApp.isCasting())
                    _createYouTubePlayerCastPopup(track);
                else
                    _createYouTubePlayerFragPopup(track);
                break;
            case LIST:
                BusySpin.start(this);
                intent = new Intent(this, MonoYouTubeListActivity.class);
                // The playlist goes in the "playlist" extra, which _handleBundle reads when there
                // is no ptype.
                intent.putExtra("playlist", _playlist);
                startActivity(intent);
                break;
            case PLAYER:
                BusySpin.start(this);
                intent = new Intent(this, MonoYouTubeActivity.class);
                intent.putExtra("playlist", _playlist);
                startActivity(intent);
                break;
            default:
                break;
        }
        _youtubereq = YOUTUBEREQTYPE.NONE;
    }

    protected void _unblurView() {
    }

    protected void _blurView() {
    }

    /**
     * Shows the highlighted image at once and the final image after 200 ms, through a new Timer on
     * each call.
     */
    private void _updatePlayButton(int imgLeft, int imgRight) {
        _t_play.setImageResource(imgLeft);
        Timer timer4 = new Timer();
        timer4.schedule(new UpdateButtonImage(this, _t_play, imgRight), 200);

        _adapter.notifyDataSetChanged();
    }

    /**
     * Sets the flag on both the playlist and the playing track, then refreshes the UI.
     */
    public void setIsPlaying(Boolean isPlaying) {
        if(_playlist != null)
            _playlist.setIsPlaying(isPlaying);
        if(_playingTrack != null)
            _playingTrack.setIsPlaying(isPlaying);
        updateUI();
    }

    /**
     * Pauses through the static player call, marks the list not playing and stops the counter. The
     * button flashes the pause highlight, then settles on the play icon.
     */
    protected void _pauseList() {
        TrackPlayer tp = _getTrackPlayer();
        if(tp != null)
            TrackPlayer.pause();
        if(_playlist != null)
            _playlist.setIsPlaying(false);
        _cancelCounter();
        _updatePlayButton(R.drawable.t_pause_h1, R.drawable.t_play);
    }

    /**
     * With a player, the track at the current position is resumed where it stopped. Without one,
     * that track is played afresh through _play.
     */
    protected void _resumeList() {
        TrackPlayer tp = _getTrackPlayer();
        if(tp != null && _playlist != null) {
            _playingTrack = _playlist.getTrackAtCurPos();
            TrackPlayer.setTrack(_playingTrack);
            TrackPlayer.resume();
            if (_playlist != null)
                _playlist.setIsPlaying(true);
            _resumeCounter();
            _updatePlayButton(R.drawable.t_play_h1, R.drawable.t_pause);
        } else if(_playlist != null) {
            Track track = _playlist.getTrackAtCurPos();
            if(track != null)
                _play(track, this, true);
        }
    }

    void play(Track track) {
        _play(track, this, true);
    }

    /**
     * Asks the service to play the whole list from this track with autoplay, records the track,
     * shows the pause icon and scrolls to the track when it is found by identity.
     */
    protected void _play(Track track, TrackPlayerListener listener, Boolean autoplay) {
        MonoClientService service = MonoApp.monoService();
        if(service != null)
            service.play(_playlist, track, this, autoplay);
        _playingTrack = track;
        _t_play.setImageResource(R.drawable.t_pause);
        _adapter.notifyDataSetChanged();
        int index = _getTrackPosition(track);
        if (index >= 0)
            _theList.smoothScrollToPosition(index);
    }

    /**
     * Scrolls three times: at once, after the list's next layout pass, and again after 200 ms. A
     * scroll requested before the rows are laid out may have no effect.
     */
    private void _makeCurrentSelectionVisible() {
        if ((_playlist != null) && (_playlist.getPos() >= 0) && _theList != null) {
            _theList.setSelection(_playlist.getPos());
            _adapter.notifyDataSetChanged();
            _theList.post(new Runnable() {
                @Override
                public void run() {
                    _theList.smoothScrollToPosition(_playlist.getPos());
                }
            });
            _delayedScrollTo(this, _theList, _playlist.getPos());
        }
        if (_playlist != null)
            _adapter.notifyDataSetChanged();
    }

    private void _delayedScrollTo(Activity activity, ListView theList, int index) {
        Timer timer6 = new Timer();
        timer6.schedule(new DelayedScrollTo(activity, theList, index), 200);
    }

    /**
     * Flashes the button, then picks the entry just before the playing track by identity. Example:
     * in A, B, C playing C picks B. Playing A picks nothing. A playing track not found in the list
     * picks the last entry.
     */
    private void _prev() {
        _t_prev.setImageResource(R.drawable.t_prev_h1);
        Timer timer2 = new Timer();
        timer2.schedule(new UpdateButtonImage(this, _t_prev, R.drawable.t_prev), 200);
        if (_playlist != null && _playingTrack != null) {
            Track toPlay = null;
                for (Iterator<Track> iterator = _playlist.getTracks().listIterator(); iterator.hasNext(); ) {
                    Track track = iterator.next();
                    if (track == _playingTrack)
                        break;
                    else
                        toPlay = track;
                }
                if(toPlay != null) {
                    _play(toPlay, this, true);
                }
        }
    }

    /**
     * Flashes the next button for 200 ms.
     */
    private void _tickleNextButton() {
        _t_next.setImageResource(R.drawable.t_next_h1);
        Timer timer3 = new Timer();
        timer3.schedule(new UpdateButtonImage(this, _t_next, R.drawable.t_next), 200);
    }

    /**
     * With no playing track, the first track plays. Otherwise the iterator stops just past the
     * identity match and the following entry plays. Example: A, B, C playing B picks C. At the
     * end, or when the playing track is not in the list, the first track plays only if looping is
     * on.
     */
    private void _next() {
        _tickleNextButton();
        if (_playlist != null) {
            if(_playingTrack == null) {
                Track toPlay = null;
                if(_playlist.getTracks() != null && _playlist.getTracks().size() > 0) {
                    toPlay = _playlist.getTracks().get(0);
                    if(toPlay != null) {
                        _play(toPlay, this, true);
                    }
                }
            } else {
                if (_playlist.getTracks() != null) {
                    Iterator<Track> iterator = _playlist.getTracks().listIterator();
                    while (iterator.hasNext()) {
                        Track track = iterator.next();
                        if (track == _playingTrack)
                            break;
                    }
                    if (iterator.hasNext()) {
                        Track toPlay = iterator.next();
                        _play(toPlay, this, true);
                    }
                    else {
                        boolean doLoop = MonoMusicConfigActivity.doLoop();
                        if(doLoop) {
                            Track toPlay = _playlist.getTracks().get(0);
                            if (toPlay != null) {
                                _play(toPlay, this, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the loop count only when the playlist is neither playing nor paused.
     */
    private void _manageLoopCount() {
        if(_playlist != null) {
            int playlistState = _playlist.getState();
            if(playlistState != Track.PLAYING && playlistState != Track.PAUSED)
                MonoMusicConfigActivity.resetLoopCount();
        }
    }

    /**
     * The playlist state picks the action: playing pauses, paused resumes, any other state starts
     * playing.
     */
    private void _playPause() {
        if (_playlist != null) {
            int playlistState = _playlist.getState();
            if (playlistState == Track.PLAYING) {
                _pauseList();
            } else if (playlistState == Track.PAUSED)
                _resumeList();
            else // Stopped
                _playList();
        }
    }

    /**
     * Starting from stopped replays the last playing track if there is one, else the first track.
     * An empty list does nothing.
     */
    private void _playList() {
        if (_playlist != null && _playlist.getTracks() != null && _playlist.getTracks().size() > 0) {
            Track toPlay;
            if(_playingTrack != null)
                toPlay = _playingTrack;
             else
                toPlay = _playlist.getTracks().get(0);
            _play(toPlay, this, true);
            _updatePlayButton(R.drawable.t_play_h1, R.drawable.t_pause);
        }
    }

    @Override
    public void remoteNext() {
        // An open popup takes the command. The list moves only when no popup is open.
        if(!_popupNext())
            _next();
    }

    @Override
    public void remotePrev() {
        if(!_popupPrev())
            _prev();
    }

    @Override
    public void remotePlayPause() {
        // Whichever path ran, the UI is refreshed afterwards.
        if(!_popupPausePlay())
            _playPause();
        updateUI();
    }

    @Override
    public void remoteNothing() {
        _adapter.notifyDataSetChanged();
        return;
    }

    @Override
    public void remoteResume() {
        remotePlayPause();
    }

    @Override
    public void remotePause() {
        remotePlayPause();
    }

    @Override
    public void onSoundCloudTrackSelected(SoundCloudTrack track) {

    }

    @Override
    public void soundCloudTrackFetchComplete(Track track, SoundCloudTrackFetcher.SCAction action) {
        // SHOWPLAYER opens a new SoundCloud popup. PLAYNEXT replays the current Track with its
        // next SoundCloud candidate, and does nothing when there is none. It assumes _playingTrack
        // is set.
        if(action == SoundCloudTrackFetcher.SCAction.SHOWPLAYER)
            new SoundCloudPlayerFragPopup().doShow(this, track);
        else if(action == SoundCloudTrackFetcher.SCAction.PLAYNEXT) {
            SoundCloudTrack sctrack = _playingTrack.getNextSoundCloudTrack();
            if(sctrack != null) {
                _playingTrack.setChosenSoundCloudTrack(sctrack);
                play(_playingTrack);
            }
        }
    }

    @Override
    public void dismissSoundCloudPopup() {
        // Runs on the UI thread. Clearing the field stops the transport routing from sending
        // commands to the closed popup.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_scpopup != null) {
                    _scpopup.dismiss();
                    _scpopup = null;
                }
            }
        });
    }

    private void _createYouTubePlayerCastPopup(Track track) {
        new YouTubePlayerCastPopup().doShow(this, track);
    }

    private void _createYouTubePlayerFragPopup(Track track) {
        new YouTubePlayerFragPopup().doShow(this, track);
    }

    @Override
    public void startYouTubePopup(final Track track) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The player gets the track first. While casting, an open cast popup just switches
                // track. Otherwise a new popup is made, and locally a new popup is always made.
                TrackPlayer.setTrack(track);
                if(MonoApp.isCasting()) {
                    if(_ytcastpopup == null)
                        _createYouTubePlayerCastPopup(track);
                    else
                        _ytcastpopup.setTrack(track);
                }
                else
                    _createYouTubePlayerFragPopup(track);
            }
        });
    }

    @Override
    public void toastThis(String msg) {
        // Shows the message through MonoContext.delayedToast, not straight away.
        MonoContext.delayedToast(this, msg);
    }

    @Override
    public void updateUIonStop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the play icon and redraws the list on the UI thread once playback stops.
                _t_play.setImageResource(R.drawable.t_play);
                _adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void updateUIonNext(Boolean isPlaying) {
        final Boolean finalIsPlaying = isPlaying;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When play moves on, this activity takes the service's playlist and track objects
                // so identity checks match the service. Without a service both are cleared. When
                // play has ended, the play icon shows and no track is current.
                if(finalIsPlaying) {
                    MonoClientService service = MonoApp.monoService();
                    if(service != null) {
                        _playlist = service.getPlaylist();
                        _playingTrack = service.getPlayingTrack();
                    } else {
                        _playlist = null;
                        _playingTrack = null;
                    }
                    _tickleNextButton();
                }
                else {
                    _t_play.setImageResource(R.drawable.t_play);
                    _playingTrack = null;
                }
                _adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onVideoSelected(MonoVideo video) {
    }

}

/*
 * Plays one Track by trying music sources in order until one starts: local MediaStore files,
 * YouTube, a Subsonic server or SoundCloud, either on the device's media player or through the
 * cast service. The constructor stops whatever was playing. A background thread then builds the
 * source list and dispatches on its head. Each source either starts playback, hands off to an
 * async fetcher whose callback carries on, or drops the head and retries with the next one. Track,
 * listener and app are static, so every instance and the static controls (pause, resume, stop, the
 * notify methods) share them. When the list runs out or playback completes, the listener hears
 * that the track ended.
 */
package com.pellalia;

import android.content.ContentUris;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

class TrackPlayer implements
		VideoIDFetcherListener,
		SoundCloudTrackFetcher.SoundCloudTrackFetcherListener,
		SubsonicTrackFetcher.SubsonicTrackFetcherListener
{
	/**
	 * Shared by all instances: building a new TrackPlayer replaces the listener that older
	 * instances' threads will also call.
	 */
	private static TrackPlayerListener _l;
	private static MonoApp _app;
	/**
	 * The one current track; threads of an earlier instance that are still running read this field
	 * too, so they act on whatever track is current by then.
	 */
	private static Track _t;

	private ArrayList<MusicSourceItem> _sourcelist;
	/**
	 * _stopped is per instance and set only by kill(); the play paths check it so a killed
	 * player's pending threads return instead of starting audio. _andNext decides whether the
	 * service advances when the track ends.
	 */
	private Boolean _andNext, _rdioRetry, _stopped;
	
	TrackPlayer(Track t, TrackPlayerListener listener, Boolean andNext) {
		_l = listener;
		_andNext = andNext;
		_rdioRetry = false;
		_stopped = false;

		// Once _app is set, static stop() no longer returns early.
		if (_app == null) _app = MonoApp.getApp();
		// Must run before _t is replaced, so the previous track is the one marked not playing and
		// whose player is released.
		stop(true);
		_t = t;
		if (_t!=null) _t.setIsPlaying(true);

		// Source resolution and dispatch run off the calling thread; onPostExecute runs afterwards
		// on this same thread, not on the UI thread.
		new Thread(){
			public void run() {
				Boolean result = doInBackground();
				onPostExecute(result);
			}
		}.start();
	}

	void unregisterListener(TrackPlayerListener listener){
		// Clears only when the caller is the registered listener, so an older screen cannot remove
		// a newer screen's registration.
		if (_l == listener) _l = null;
	}
	
	static void setTrack(Track t) {
		_t = t;
	}

	public Track getTrack() {
		return _t;
	}
	
	static TrackPlayerListener getListener() {
		return _l;
	}

	static void setListener(TrackPlayerListener li) {
		_l = li;
	}

	void kill() {
		_stopped = true;
		MonoMediaPlayer.UNLOCK();
	}

	/**
	 * Drops the failed head of the list and dispatches the next one. For example, [F, Y] becomes
	 * [Y]; if Y also fails the list is empty, and _play marks the track as having no source and
	 * reports it ended.
	 */
	private void _tryNextSource()
	{
		_chopFirst();
		_play();
	}

	private void _play()
	{
		if (_t==null) return;
		// Without audio focus nothing plays and nothing is reported to the listener.
		if (!MonoApp.getApp().requestAudioFocus()) return;
		
		MonoApp.registerMediaButtonEventReceiver();
		if (_l != null) _l.dismissPopups();
		
		new Thread(){
			public void run() { 
				// Releases any previous media player before a new source is tried.
				_mpReset();
				
				if (_sourcelist.size()<1) {
					_t.setNoSource(true);
					_t.setIsPlaying(false);
					notifyTrackEnded();
					return;
				}
				
				if (_t==null) return;

				_t.setNoSource(false);
				_t.setIsPlaying(true);
				
				// Only the head of the list is tried. Types with no case here fall to default, and
				// nothing plays.
				switch(_sourcelist.get(0).type) {
					case 'F': //Local Files
						_playFromMediaStore();
						break;
					case 'Y': //YouTube
						_playFromYouTube();
						break;
					case 'U': //Subsonic Server
						_playFromSubsonic();
						break;
					case 'C': //SoundCloud
						_playFromSoundCloud();
						break;
					default:
						break;
				}
				
			}
		}.start();
	}
	
	private void _sendTrackerPlayEvent(Track t, String source)
	{
		if (_t==null)
			return;
		
		MonoApp.doNotification();

		// Builds a label of the form source:C|L: artist: title, with C when casting and L when
		// local. For example, a local MediaStore play of artist A and title B gives "MS:L: A: B",
		// with " (place)" appended when MonoApp.location is set.
		final String ca = MonoApp.isCasting() ? "C" : "L";
		String label = source
			+ ":" + ca
			+ ": " + t.getArtist()
			+ ": " + t.getTitle();
		if (MonoApp.location != null)
			label+=" (" + MonoApp.location + ")";
		MonoApp.trackMonoPlayEvent(label);
	}

	private Boolean doInBackground()
	{
		if (_stopped) return false;

		_setFinalSourceList();
		// An empty list means no source is configured and none is pinned; the user gets a toast
		// and the track is marked not playing.
		if (_sourcelist.size() == 0) {
			if (_t!=null) _t.setIsPlaying(false);
			if (_l!=null) _l.toastThis("No Active Music Sources\nCheck Configuration");
			return false;
		}
		
		if (_t!=null)
		{
			_play();
		}

		return true;
	}

	private void _setFinalSourceList()
	{
		// A pinned track's source goes to the front even if it is absent from the configured list.
		// For example, [F, Y, U] pinned to SUBSONIC becomes [U, F, Y]. NOPIN or a null track
		// leaves the list as configured.
		_sourcelist = MonoMusicConfigActivity.getMusicSourceList(true);
		if(_t==null || _t.getPinState() == Track.PINSTATE.NOPIN) return; 
		int pinType;
		switch (_t.getPinState()) {
			case FILE: pinType = (int) 'F'; break;
			case YOUTUBE: pinType = (int) 'Y'; break;
			case FANBURST: pinType = (int) 'B'; break;
			case SOUNDCLOUD: pinType = (int) 'C'; break;
			case SUBSONIC: pinType = (int) 'U'; break;
			case GOOGLEMUSIC: pinType = (int) 'G'; break;
			case RDIO: pinType = (int) 'R'; break;
			default: pinType = (int) 'X'; break;
		}
		// Break straight after remove: continuing the for-each loop after a structural change
		// would throw ConcurrentModificationException. Only the first match is removed.
		for (MusicSourceItem msi: _sourcelist) {
			if (msi.type == pinType) {
				_sourcelist.remove(msi);
				break;
			}
		}
		// Pin states mapped to 'X' add nothing to the list.
		if (pinType != (int) 'X') {
			MusicSourceItem msi = new MusicSourceItem();
			msi.type = (char) pinType;
			msi.enabled = '1';
			_sourcelist.add(0, msi);
		}
	}

	private void _mpReset()
	{
		MonoMediaPlayer mp = MonoMediaPlayer.getMediaPlayer();
		if (mp != null){
			try {
				mp.reset();
				mp.release();
			} catch (MonoMediaPlayer.MonoMediaPlayerException mmpe) {
				mmpe.getInnerException().getMessage();
			}
		}
	}

	protected void onPostExecute(Boolean result)
	{
		if(_l!=null) _l.updateUI();
	}

	private void _setOnCompletionListener()
	{
		MonoMediaPlayer mp = MonoMediaPlayer.getMediaPlayer();
		if (mp != null)
		{
			// Clears the old handler before installing one that routes completion to onComplete.
			mp.setOnCompletionListener(null);
			mp.setOnCompletionListener(new MonoMediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MonoMediaPlayer mp) {
					onComplete();
				}

			});
		}
	}

	public void onComplete() {
		if (_t==null) {
			if (_l!=null) _l.toastThis("Track is null");
			return;
		}

		// A normal end of playback reports the track ended just as an exhausted source list does,
		// and also cancels the local notification.
		_t.setIsPlaying(false);
		notifyTrackEnded();
		MonoApp.cancelLocalNotification();
	}

	static void resume()
	{
		// resume updates the track before the local player; pause below does the reverse. Both
		// refresh the notification and UI on their own thread.
		new Thread(){
			public void run() {

				if (_t!=null) _t.resume();

				if (_app != null) _app.mpResume(); //Local player
			    MonoApp.doNotification();
				_updateUI();
			}
		}.start();
	}

	static void pause()
	{
		new Thread(){
			public void run() {

				if (_app != null) _app.mpPause();

				if (_t!=null) _t.pause();

			    MonoApp.doNotification();
				_updateUI();
			}
		}.start();
	}

	static void notifyChromecastYouTubeBlockedSkip(MonoVideo vid){
		if (_l == null) return;
		if (_l instanceof MonoListActivity)
			((MonoListActivity) _l).updateYouTubeCastPopup(vid);
	}

	static void notifyRemoteChromecastStop(JSONObject jo){
		notifyStop();
		if (_l != null) {
			_l.displayRemoteChromecastMsg(jo);
		}
	}
	
	static void notifyStop() {
		stop(true);
		if (_l != null)	_l.updateUIonStop();
	}
	
	/**
	 * Returns quietly if no TrackPlayer has ever been built. Release runs on its own thread, so
	 * counters and UI update before the player is actually freed. It frees the player of the
	 * stopped track only, not one that a newer track has set up by then.
	 */
	static void stop(boolean cosmetic) {
		if (_app==null) return;
		
		if (_t!=null) _t.setIsPlaying(false);

		final MonoMediaPlayer mp = MonoMediaPlayer.getMediaPlayer();
		new Thread(){
			public void run() {
				if (mp == MonoMediaPlayer.getMediaPlayer()) _app.mpRelease();
			}
		}.start();

		stopCounters();
		_updateUI();
	}

	private void _startPlaying(MonoMediaPlayer mp, int from)
	{
		if (_t==null) return;
		// If the track's state is no longer PLAYING by the time the player is ready, the player is
		// not started and counters stay off.
		if (_t.getState() == Track.PLAYING)
		{
			try { mp.start(); } catch (MonoMediaPlayer.MonoMediaPlayerException mmpe) { mmpe.getInnerException().getMessage(); }

			startCounters(from);
		}
	}

	public void startCounters(int from){
		if (_t!=null && _t.getState() == Track.PLAYING) {
			_t.startCounter(from);
			// instanceof is false for null, so this works only as a null check on the listener.
			if (_l instanceof TrackPlayerListener) _l.startCounter(from);
		}
	}
	
	private static void stopCounters(){
		if (_t!=null) _t.stopCounter();
		if (_l instanceof TrackPlayerListener) _l.stopCounter();
	}

	private void _chopFirst(){
		if (_sourcelist.size() <= 0) return;
		_sourcelist.remove(0);
	}

	private void _playFromMediaStore(){

		if (_t==null) return;
		_t.setSource("MediaStore");
		_updateUI();

		// Uses the track's stored MediaStore id if it has one, otherwise looks one up; a false
		// result moves on to the next source.
		if (_playFromMediaStore(( _t.inMediaStore() ) ?
		_t.getIdMediaStore() :
			MediaStoreUtils.getMediaStoreID(_t, false)
		) == false) _tryNextSource();
	}

	private Boolean _playFromMediaStore(String msId){
		if (_t==null) return false;
		Boolean success = false;

		// Plays only when the track is still PLAYING, an id exists and this player was not killed.
		if (_t.getState() == Track.PLAYING
			&& msId!=null
			&& _stopped == false){

			_t.setIdMediaStore(msId);
			if(MonoApp.isCasting()) {
				MonoClientService service = MonoApp.monoService();
				if (service!=null) service.castMediaStoreTrack(_t);
				success = true;
			} else if (_stopped==false) {
				// msId must be numeric or parseLong throws. For example, id "42" yields
				// EXTERNAL_CONTENT_URI with /42 appended.
				final long ID = Long.parseLong(msId);
				Uri playuri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ID);
				success =  MonoMediaPlayer.playFromUri(playuri, this);
			}
			if (success) _sendTrackerPlayEvent(_t, "MS");
		}
		return  success;
	}
	
	private void _playFromYouTube() {
		if (_stopped) return;
		if (_t==null) return;

		_t.setSource("YouTube");
		_updateUI();

		// With no videos cached, the fetcher is started with this as its listener, and playback
		// continues in videoFetchComplete.
		if (_t.getVideoListSize() == 0) {
			VideoFetcherV3 vf = new VideoFetcherV3(_t, null, this);
			vf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			_playChosenYouTubeVideo();
		}
	}
	
	private void _playChosenYouTubeVideo(){
		_sendTrackerPlayEvent(_t, "YT");

		// The local player is released because YouTube plays either in the listener's popup or on
		// the cast device.
		MonoMediaPlayer.doRelease();

		MonoClientService service = MonoApp.monoService();
		//If casting (chromecasting) send device YouTube command
		if (service != null && MonoApp.isCasting())	{
			MonoVideo targvid = _t.getChosenVideo();
			// The cast device gets the chosen video along with its position in the track's video
			// list.
			service.castYouTube(targvid, _t.getVideoPos(targvid));
		}

		//Fire the youtube activity if it's not a remote chromecast
		if (_l != null && !MonoApp.isCasting()) _l.startYouTubePopup(_t);
	}

	private void _playFromSubsonic()
	{
		// An unreachable server skips to the next source before the stopped and null checks run.
		if (!MonoSubsonic.isSubsonicServerOk()){
			_tryNextSource();
			return;
		}
		if (_stopped) return;
		if (_t==null) return;

		_t.setSource("Subsonic");
		_updateUI();

		// A track not yet matched on the server is fetched first; subsonicTrackFetchComplete or
		// subsonicTrackFetchFailed continues the chain.
		if (_t.inSubsonic() == false) {
			SubsonicTrackFetcher stf = new SubsonicTrackFetcher(_t, this);
			stf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			_playSubsonicTrackThread();
		}
	}

	private void _playSubsonicTrackThread(){
		new Thread() {
			public void run() {
				if (_stopped == false && _t!=null){
					// A downloaded copy ("s" entry) is tried first through MediaStore. If that
					// fails, the stale entry is deleted and the track streams from the server.
					MSEntry msEntry = MonoSubsonic.getEntryFromDownloadMap("s", _t.getIdSubsonic());
					if (msEntry != null && msEntry.msID != null) {
						_t.setSource("SubsonicLocal");
						_updateUI();
						if (_playFromMediaStore(msEntry.getMSID()) == false) {
							MonoSubsonic.deleteEntryFromDownloadMap(msEntry);
							_playSubFromServer();
						}
					} else {
						_playSubFromServer();
					}
				}
			}
		}.start();
	}

	private void _playSubFromServer(){
		_t.setSource("Subsonic");
		_updateUI();
		// Only a track matched on the server can stream; otherwise it is marked not playing and
		// the next source is tried.
		if (_t.inSubsonic() == true)	{
			if (_stopped) return;

			_sendTrackerPlayEvent(_t, "SS");

			MonoClientService service = MonoApp.monoService();
			if (!MonoApp.isCasting()) {
				_tryPlayingSubsonicLocal(true);
			} else if(service != null ) {
				service.castSubsonicTrack(_t);
			}
		} else {
			_t.setIsPlaying(false);
			_tryNextSource();
		}
	}

	private void _tryPlayingSubsonicLocal(Boolean stopOnFail) {

		String pURL = SubsonicUtils.prepPlayUrl(_t);
		
		MonoMediaPlayer.playFromUrl(pURL, this);
	}

	@Override
	public void subsonicTrackFetchComplete(Track t) {
		if (t.inSubsonic() == false) {
			_tryNextSource();
		} else {
			_playSubsonicTrackThread();
		}
	}

	@Override
	public void subsonicTrackFetchFailed(Track t) {
		_tryNextSource();
	}
	
	private void _playFromFanburst()
	{
		if (_stopped) return;
		if (_t==null) return;
		_playFanburstTrackThread();
	}
	
	private void _playFanburstTrackThread(){
		new Thread() {
			public void run() {
				if (_stopped == false && _t!=null){
					_t.setSource("Fanburst");
					_updateUI();
					
					String url = _t.getIdFanburst();
					// A missing or empty id, or the literal text "null", counts as absent and
					// moves on to the next source.
					if (url == null || url.isEmpty() || url.equals("null")) {
						_t.setIsPlaying(false);
						_tryNextSource();
						return;
					}
					if (_stopped) return;

					_sendTrackerPlayEvent(_t, "FB");

					MonoClientService service = MonoApp.monoService();
					if (!MonoApp.isCasting()) {
						MonoMediaPlayer.playFromUrl(url, TrackPlayer.this);
					} else if(service != null ) {
						service.castFanburstTrack(_t);
					}
				}
			}
		}.start();
	}
	
	private void _playFromSoundCloud()
	{		
		if (_stopped) return;
		if (_t==null) return;

		_t.setSource("SoundCloud");
		_updateUI();

		// With no SoundCloud results cached, a fetcher runs with this as its listener; otherwise
		// the chosen cached result plays at once.
		if (_t.getSoundCloudTrackListSize() == 0) {
			SoundCloudTrackFetcher sctf = new SoundCloudTrackFetcher(_t, null, this);
			sctf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			SoundCloudTrack sct = _t.getChosenSoundCloudTrack();
			_playSoundCloudTrackThread(sct);
		}
	}
	
	private void _playSoundCloudTrackThread(final SoundCloudTrack sct) {
		new Thread() {
			public void run() {
				if (_stopped == false && _t!=null){
					_t.setSource("SoundCloud");
					_updateUI();

					// A result without a stream URL closes the SoundCloud popup and falls through
					// to the next source.
					if (sct.streamURL == null || sct.streamURL.isEmpty()) {
						_t.setIsPlaying(false);
						if(_l!=null) _l.dismissSoundCloudPopup();
						_tryNextSource();
						return;
					}
					if (_stopped) return;

					_sendTrackerPlayEvent(_t, "SC");

					MonoClientService service = MonoApp.monoService();
					if (!MonoApp.isCasting()) {
						MonoMediaPlayer.playFromUrl(sct.streamURL, TrackPlayer.this);
					} else if(service != null ) {
						service.castSoundCloudTrack(sct);
					}
				}
			}
		}.start();
	}

	@Override
	public void soundCloudTrackFetchComplete(Track t, SoundCloudTrackFetcher.SCAction action) {
		if (t != null && t.getSoundCloudTrackListSize() > 0) {
			// Plays the chosen track of the current static track _t, not of the t passed in.
			SoundCloudTrack sct = _t.getChosenSoundCloudTrack();
			_playSoundCloudTrackThread(sct);
		} else {
			_tryNextSource();
		}
	}

	private static void _updateUI()
	{
		if(_l!=null) _l.updateUI();
	}

	static void handleNotifyLocalYouTubePlayPause(){
		MonoClientService service = MonoApp.monoService();
		// Forwards only when playback is local (no service, or a service that is not casting) and
		// the source is YouTube.
		if (_l!=null && _t!=null && (service == null || !service.isCasting()) && _t.getSource().equals("YouTube"))
			_l.notifyLocalYouTubePlayPause();
	}
	
	static void notifyNext()
	{
		// The listener takes priority; the service is called directly only when no listener is
		// registered. notifyPrev follows the same rule.
		if (_l!=null) _l.remoteNext();
		else {
			MonoClientService service = MonoApp.monoService();
			if(service != null ) service.next();
		}
	}

	static void notifyPrev()
	{
		if (_l!=null) _l.remotePrev();
		else {
			MonoClientService service = MonoApp.monoService();
			if(service != null ) service.prev();
		}
	}

	void notifyTrackEnded()
	{
		if(_l!=null) _l.dismissSoundCloudPopup();
		// Each end creates a new Timer and reports from its thread after 1 ms, so the calling
		// thread returns first.
		Timer t = new Timer();
		t.schedule(new DelayedNotifyEnded(), 1);
	}

	private class DelayedNotifyEnded extends TimerTask {
		public void run() {
			MonoClientService service = MonoApp.monoService();
			// The service advances only when this player was built with andNext; the listener is
			// told either way, along with the flag.
			if (_andNext && service != null) service.next();

			if (_l!=null) _l.updateUIonNext(_andNext);
		}
	}

	static void notifyNothing()
	{
		if (_l!=null) _l.remoteNothing();
	}
	
	static void notifyPlayPause(Boolean fromRemote)
	{
		// Remote requests go to the listener when one exists; every other case toggles through the
		// service.
		if (fromRemote && _l!=null) {
			_l.remotePlayPause();
		} else {
			MonoClientService service = MonoApp.monoService();
			if(service != null ) service.playPause();
		}
	}

	/**
	 * Changes only the track's flag and the UI; the media player is not touched.
	 */
	static void notifyCosmeticPlay() {
		if (_t!=null) _t.setIsPlaying(true);
		if (_l!=null) _l.updateUI();
	}

	static void notifyCosmeticPause() {
		if (_t!=null) _t.pause();
		if (_l!=null) _l.updateUI();
	}

	static void notifyResume() {
		if (_l!=null) _l.remoteResume();
	}

	static void notifyPause() {
		if (_l!=null) _l.remotePause();
	}

	Boolean isFanburstTrack(){
		// Compare the source string set by the _playFrom methods; a null _t gives false.
		if (_t!=null && _t.getSource().equals("Fanburst")) return true;
		return false;
	}
	
	Boolean isSubsonicTrack() {
		if (_t!=null && _t.getSource().equals("Subsonic")) return true;
		return false;
	}
	
	Boolean isSoundCloudTrack() {
		if (_t!=null && _t.getSource().equals("SoundCloud")) return true;
		return false;
	}
	
	Boolean isYouTubeTrack() {
		if (_t!=null && _t.getSource().equals("YouTube")) return true;
		return false;
	}

	Boolean isLocalMediaTrack() {
		// SubsonicLocal is set when a downloaded copy plays through MediaStore, so it counts as
		// local media.
		if (_t!=null && (_t.getSource().equals("MediaStore") 
					|| _t.getSource().equals("SubsonicLocal"))) return true;
		return false;
	}

	@Override
	public void videoFetchComplete(Track t) {
		// An empty result after fetching moves on to the next source.
		if (t.getVideoListSize()>0) {
			_playChosenYouTubeVideo();
		} else {
			_tryNextSource();
		}
	}
}

/*
 * Abstract wrapper around a media player, with one shared static instance, _mp, guarded by the
 * client service's lock. playFromUri and playFromUrl build a MonoAndroidMediaPlayer and then,
 * under LOCK, take the shared player. They attach a completion listener that calls
 * TrackPlayer.onComplete, set the source, prepare, start and start the track counters. On failure
 * the shared player is reset and released; the URL variant also toasts and skips ahead through
 * onComplete. doRelease releases the shared player under the same lock.
 */
package com.pellalia;

import android.net.Uri;
import android.widget.Toast;

public abstract class MonoMediaPlayer {
	/**
	 * Hands the new player to the service; with a null service nothing is registered.
	 */
	MonoMediaPlayer(MonoClientService service) { if (service != null) service.mpSet(this); }
	public static MonoMediaPlayer getMediaPlayer() { return _mp; }
	public interface OnCompletionListener { public void onCompletion(MonoMediaPlayer mp); }
	abstract void create() throws MonoMediaPlayerException;
	abstract void doNull() throws MonoMediaPlayerException;
	abstract void setDataSource(Uri uri) throws MonoMediaPlayerException;
	abstract void setDataSource(String dataSource) throws MonoMediaPlayerException;
	abstract void prepare() throws MonoMediaPlayerException;
	abstract void start() throws MonoMediaPlayerException;
	abstract void pause() throws MonoMediaPlayerException;
	abstract void resume() throws MonoMediaPlayerException;
	abstract void reset() throws MonoMediaPlayerException;
	abstract void release() throws MonoMediaPlayerException;
	abstract Boolean isPlaying() throws MonoMediaPlayerException;
	abstract int getDuration() throws MonoMediaPlayerException;
	public void setOnCompletionListener(OnCompletionListener ocl) { _cl = ocl; }
	/**
	 * Blocks until the service lock is free. With no service it does nothing, and an interrupted
	 * wait only prints the stack trace.
	 */
	public static void LOCK() {
		try {
			MonoClientService cs = MonoApp.monoService();
			if (cs != null)
				cs.lock.acquire();
		}
		catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static void UNLOCK() {
		MonoClientService cs = MonoApp.monoService();
		if (cs != null)
			cs.lock.release();
	}
	public static Boolean playFromUri(Uri uri, final TrackPlayer trackPlayer) 
	{
		if (trackPlayer == null)
			return false;
		MonoClientService cs = MonoApp.monoService();
		if (cs == null)
			return false;
		final Track track = trackPlayer.getTrack();
		// Only a track in the PLAYING state is started; anything else returns false before a
		// player is built.
		if (track == null || track.getState() != Track.PLAYING) return false;
		boolean locked = false;
		try
		{
		    MonoMediaPlayer mp = new MonoAndroidMediaPlayer(cs);
		    mp.create();
			MonoMediaPlayer.LOCK();
			// Set only after LOCK, so the finally block unlocks only when the lock was taken. An
			// exception from create() skips UNLOCK.
			locked = true;
			final MonoMediaPlayer mmp = getMediaPlayer();
			if (mmp != null) 
			{
				_setOnCompletionListener(trackPlayer);
				mmp.setDataSource(uri);
		        mmp.prepare();
		        mmp.start();
			    // Subsonic tracks use their stored length; others use the duration the player
			    // reports.
			    trackPlayer.startCounters(track.isSubsonic() ? track.getSubsonicLength() : mmp.getDuration());
				return true;
			}
		}
		catch(MonoMediaPlayerException e) 
		{
			e.getInnerException();
			// A failure resets and releases the shared player, and the method returns false.
			_mpReset();
		}
		finally {
			if (locked) MonoMediaPlayer.UNLOCK();
		}
		return false;
	}
	public static Boolean playFromUrl(String url, final TrackPlayer trackPlayer) 
	{
		if (trackPlayer == null)
			return false;
		final Track track = trackPlayer.getTrack();
		MonoClientService cs = MonoApp.monoService();
		if (cs == null)
			return false;
		if (track == null || track.getState() != Track.PLAYING) return false;
		Boolean skip = false;
		boolean locked = false;
		try
		{
		    MonoMediaPlayer mp = new MonoAndroidMediaPlayer(cs);
		    mp.create();
			MonoMediaPlayer.LOCK();
			locked = true;
			final MonoMediaPlayer mmp = getMediaPlayer();
			if (mmp != null) 
			{
				_setOnCompletionListener(trackPlayer);
				mmp.setDataSource(url);
		        mmp.prepare();
		        mmp.start();
			    trackPlayer.startCounters(track.isSubsonic() ? track.getSubsonicLength() : mmp.getDuration());
				return true;
			}
		} 
		catch (MonoMediaPlayerException e) 
		{
			_mpReset();
			skip = true;
		}
		finally {
			if (locked) MonoMediaPlayer.UNLOCK();
		}
		// A stream failure toasts the title and artist when known, then calls onComplete so
		// playback moves on as if the track had ended.
		if (skip) 
		{
			Track trk = trackPlayer.getTrack();
			if (trk != null) MonoContext.toastThis("Problem with Stream: Skipping\n" + trk.getTitle() + "\nby\n" + trk.getArtist(), Toast.LENGTH_SHORT);
			else MonoContext.toastThis("Problem with Stream: Skipping", Toast.LENGTH_SHORT);
			trackPlayer.onComplete();
		}
		return false;
	}	
	private static void _setOnCompletionListener(final TrackPlayer trackPlayer) 
	{
		if (_mp != null && trackPlayer != null) 
		{
			// Clears the old listener first, so only the current trackPlayer is told of
			// completion.
			_mp.setOnCompletionListener(null);
			_mp.setOnCompletionListener(new OnCompletionListener(){
				@Override
				public void onCompletion(MonoMediaPlayer mmp) {
					trackPlayer.onComplete();
				}
			});
		}
	}
	private static void _mpReset() 
	{
		MonoMediaPlayer mp = getMediaPlayer();
		if (mp != null) 
		{
			try {
				mp.reset();
				mp.release();
			}
			catch(MonoMediaPlayerException e) {
				e.getInnerException().getMessage();
			}
		}			
	}
	public static void doRelease() 
	{
		if (_mp == null) return;
		MonoMediaPlayer.LOCK();
		try {
			_mp.release();
		}
		catch(MonoMediaPlayerException e) {
			// If release fails, _mpNull tries reset and release again and drops the reference.
			_mpNull();
		}
		finally {
			MonoMediaPlayer.UNLOCK();
		}		
	}
	private static void _mpNull() 
	{
	    try {
	        if (_mp != null) {
	            _mp.reset();
	            _mp.release();
	        }
	    }
	    catch(MonoMediaPlayerException e) {
	    	e.getMessage();
	    }
	    finally {
			// _mp becomes null whether or not reset or release throws.
			_mp = null;		
		}
	}
	protected static MonoMediaPlayer _mp;
	protected OnCompletionListener _cl;
	public class MonoMediaPlayerException extends java.lang.Exception {
		public MonoMediaPlayerException(String message) { super(message); }
		public MonoMediaPlayerException(Throwable cause) { super(cause); }
		public MonoMediaPlayerException(String message, Throwable cause) { super(message, cause); }
		/**
		 * Only this constructor sets the inner exception; the others leave getInnerException
		 * returning null.
		 */
		public MonoMediaPlayerException(Exception e) { super(); _e = e; }
		public Exception getInnerException() { return _e; }
		Exception _e;
	}
}

/*
 * Callbacks a screen implements so TrackPlayer can drive it: counters, UI refreshes, remote
 * commands, YouTube and SoundCloud popups, toasts and cast messages, plus access to its Activity.
 */
package com.pellalia;

import android.app.Activity;

import org.json.JSONObject;

interface TrackPlayerListener {

	public void notifyLocalYouTubePlayPause();

	public void startCounter(int from);
	
	public void stopCounter();
	
	public void updateUI();
	
	public void updateUIonStop();

	/**
	 * andNext echoes the flag the TrackPlayer was built with when its track ended.
	 */
	public void updateUIonNext(Boolean andNext);

	public void remoteNext();
	
	public void remotePrev();

	public void remoteNothing();
	
	public void remotePlayPause();
	
	public void remoteResume();

	public void remotePause();
	
	public void startYouTubePopup(Track t);
	
	public void dismissPopups();

    public void dismissSoundCloudPopup();

	public void toastThis(String msg);

	public void displayRemoteChromecastMsg(JSONObject jo);
	
	Activity getActivity();
}

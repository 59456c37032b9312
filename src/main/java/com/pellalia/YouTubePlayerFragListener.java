/*
 * Receives the MonoVideo that was selected, through onVideoSelected.
 */
package com.pellalia;

public interface YouTubePlayerFragListener {
	public void onVideoSelected(MonoVideo v);
}

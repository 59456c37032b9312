// Stand-in for the YouTube Android Player API's player: plays nothing, but keeps the play state and reports the callbacks a player would.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

class StandInPlayer implements YouTubePlayer {
    private final Handler _main = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener _state;
    private PlaybackEventListener _playback;
    private String _videoId;
    private boolean _playing;

    /** Reports success with a new player on the main thread, as the real initialization does. */
    static void initialize(final Provider provider, final OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(provider, new StandInPlayer(), false));
    }

    /**
     * This method and the next two ignore their arguments, while the real player applies the
     * fullscreen flags, the button's visibility and the control style.
     */
    public void addFullscreenControlFlag(int flag) {
    }

    public void setShowFullscreenButton(boolean show) {
    }

    public void setPlayerStyle(PlayerStyle style) {
    }

    /** The stand-in has no fullscreen button, so the listener is never called. */
    public void setOnFullscreenListener(OnFullscreenListener listener) {
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        _state = listener;
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        _playback = listener;
    }

    public void loadVideo(final String videoId) {
        _videoId = videoId;
        _playing = false;
        _main.post(() -> {
            if (_state != null) {
                _state.onLoading();
                _state.onLoaded(videoId);
                _state.onVideoStarted();
            }
            play();
        });
    }

    public boolean isPlaying() {
        return _playing;
    }

    public void play() {
        if (_videoId == null || _playing) return;
        _playing = true;
        if (_playback != null) _playback.onPlaying();
    }

    public void pause() {
        if (!_playing) return;
        _playing = false;
        if (_playback != null) _playback.onPaused();
    }
}

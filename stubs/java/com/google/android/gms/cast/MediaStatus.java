// Stand-in for Google Cast's media status: the receiver's player state.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_PLAYING = 2;

    private final int _playerState;

    public MediaStatus(int playerState) {
        _playerState = playerState;
    }

    public int getPlayerState() {
        return _playerState;
    }
}

/*
 * Turns media-button broadcasts into player commands. It drops other actions, missing key events
 * and key-up events. It then maps the key code onto TrackPlayer's play/pause, next and previous
 * notifications. Other key codes are ignored.
 */
package com.pellalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * MEDIA_BUTTON receiver: hands a key press to the player the way MonoClientService's media
 * session does (key-down only; play needs audio focus).
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only ACTION_DOWN acts. One press sends both a down and an up event, so this makes it
        // toggle once rather than twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
            return;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // When audio focus is refused, play does nothing. When focus is granted, it falls
                // through to the same toggle that pause and play/pause use.
                if (!MonoApp.getApp().requestAudioFocus())
                    break;
                // falls through
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                TrackPlayer.notifyPlayPause(false);
                TrackPlayer.handleNotifyLocalYouTubePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                TrackPlayer.notifyNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                TrackPlayer.notifyPrev();
                break;
        }
    }
}

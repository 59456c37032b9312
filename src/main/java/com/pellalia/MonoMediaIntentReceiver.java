/*
 * Turns Cast media-notification actions into TrackPlayer calls. Play/pause goes to notifyPlayPause
 * and skip-next goes to notifyNext. Media-button and other actions do nothing.
 */
package com.pellalia;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;

public class MonoMediaIntentReceiver extends MediaIntentReceiver {
    public MonoMediaIntentReceiver() { super(); }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The base receiver dispatches each intent to the matching override below.
        super.onReceive(ctx, intent);
    }

    @Override
    protected void onReceiveActionTogglePlayback(Session currentSession) {
        TrackPlayer.notifyPlayPause(false);
    }

    @Override
    protected void onReceiveActionSkipNext(Session currentSession) {
        TrackPlayer.notifyNext();
    }

    @Override
    protected void onReceiveActionMediaButton(Session currentSession, Intent mediaButtonIntent) {

    }

    @Override
    protected void onReceiveOtherAction(String action, Intent intent) {

    }
}

// Stand-in for the Cast framework's receiver of media notification actions: it hands each action to its handler method.
package com.google.android.gms.cast.framework.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;

public class MediaIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_SKIP_NEXT = "com.google.android.gms.cast.framework.action.SKIP_NEXT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Session session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        if (ACTION_TOGGLE_PLAYBACK.equals(action)) onReceiveActionTogglePlayback(session);
        else if (ACTION_SKIP_NEXT.equals(action)) onReceiveActionSkipNext(session);
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) onReceiveActionMediaButton(session, intent);
        else onReceiveOtherAction(action, intent);
    }

    /**
     * These handlers do nothing here, while the Cast framework's defaults act on the current
     * session's media, such as toggling its playback or skipping to the next item.
     */
    protected void onReceiveActionTogglePlayback(Session currentSession) {
    }

    protected void onReceiveActionSkipNext(Session currentSession) {
    }

    protected void onReceiveActionMediaButton(Session currentSession, Intent mediaButtonIntent) {
    }

    protected void onReceiveOtherAction(String action, Intent intent) {
    }
}

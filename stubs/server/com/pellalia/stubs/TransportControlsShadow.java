// Android's media controller transport: its controls reach the callback of the session whose token it holds. Registered in robolectric.properties.
package com.pellalia.stubs;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaController.TransportControls.class)
public class TransportControlsShadow {
    @RealObject MediaController.TransportControls real;

    private MediaSession.Callback session() {
        MediaController c = ReflectionHelpers.getField(real, "this$0");
        return MediaSessionShadow.callback(c.getSessionToken());
    }

    /**
     * Only these four reach the session here; Android also forwards stop, seekTo and the other
     * controls.
     */
    @Implementation protected void play() { session().onPlay(); }
    @Implementation protected void pause() { session().onPause(); }
    @Implementation protected void skipToNext() { session().onSkipToNext(); }
    @Implementation protected void skipToPrevious() { session().onSkipToPrevious(); }
}

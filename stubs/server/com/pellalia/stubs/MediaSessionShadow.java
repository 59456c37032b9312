// Android's media session service, as far as the app uses it: it knows the sessions by their tokens. Registered in robolectric.properties.
package com.pellalia.stubs;

import android.content.Context;
import android.media.session.MediaSession;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaSession.class)
public class MediaSessionShadow extends ShadowMediaSession {
    private static final List<MediaSession> ALL = new ArrayList<>();
    @RealObject MediaSession real;

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        // Sessions stay in ALL after release(), so callback() still finds them, whereas the real
        // session service drops a session once it is released.
        ALL.add(real);
    }

    /** The callback of the session that has this token, as Android routes a controller's or a media button's call to it. */
    public static MediaSession.Callback callback(MediaSession.Token token) {
        for (MediaSession s : ALL)
            if (s.getSessionToken().equals(token)) return ReflectionHelpers.getField(ReflectionHelpers.getField(s, "mCallback"), "mCallback");
        throw new IllegalStateException("no session");
    }
}

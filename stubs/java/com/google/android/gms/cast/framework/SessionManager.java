// Stand-in for the Cast framework's session manager: no session until a test starts one.
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private final List<SessionManagerListener> _listeners = new ArrayList<>();
    private CastSession _current;

    SessionManager() {
    }

    /** For tests only: connects to a device of this name, as picking it with the cast button would. */
    public static void startSessionForTest(Context context, String deviceName) {
        SessionManager sm = CastContext.getSharedInstance(context).getSessionManager();
        sm.endCurrentSession(true);
        sm._current = new CastSession(new CastDevice(deviceName));
        for (SessionManagerListener l : new ArrayList<>(sm._listeners)) l.onSessionStarting(sm._current);
        String id = UUID.randomUUID().toString();
        for (SessionManagerListener l : new ArrayList<>(sm._listeners)) l.onSessionStarted(sm._current, id);
    }

    public CastSession getCurrentCastSession() {
        return _current;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        _listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        _listeners.remove(listener);
    }

    /**
     * stopCasting is ignored here, while in the Cast framework passing true also stops the
     * receiver app on the device.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession s = _current;
        if (s == null) return;
        for (SessionManagerListener l : new ArrayList<>(_listeners)) l.onSessionEnding(s);
        _current = null;
        for (SessionManagerListener l : new ArrayList<>(_listeners)) l.onSessionEnded(s, 0);
    }
}

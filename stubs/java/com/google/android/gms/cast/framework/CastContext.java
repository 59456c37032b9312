// Stand-in for the Cast framework's entry point: one shared instance holding the session manager.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext _shared;
    private final SessionManager _sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (_shared == null) _shared = new CastContext();
        return _shared;
    }

    public SessionManager getSessionManager() {
        return _sessionManager;
    }
}

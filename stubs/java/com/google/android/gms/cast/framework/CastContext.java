// Stand-in for the Cast framework's entry point: one shared instance holding the session manager and the
// options of the app's OptionsProvider, named in the manifest's meta-data as the framework requires.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

public class CastContext {
    private static CastContext _shared;
    private final SessionManager _sessionManager = new SessionManager();
    private final CastOptions _castOptions;

    private CastContext(CastOptions options) {
        _castOptions = options;
    }

    /**
     * Callable from any thread in this stub; the library throws IllegalStateException unless it is
     * called on the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (_shared == null) {
            try {
                String provider = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
                _shared = new CastContext(((OptionsProvider) Class.forName(provider).newInstance()).getCastOptions(context));
            } catch (Exception e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return _shared;
    }

    public CastOptions getCastOptions() {
        return _castOptions;
    }

    public SessionManager getSessionManager() {
        return _sessionManager;
    }
}

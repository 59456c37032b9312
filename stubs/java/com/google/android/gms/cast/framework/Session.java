// Stand-in for the Cast framework's session: the base of CastSession.
package com.google.android.gms.cast.framework;

/**
 * Empty here, while the Cast framework's Session has methods such as isConnected and getSessionId.
 */
public abstract class Session {
}

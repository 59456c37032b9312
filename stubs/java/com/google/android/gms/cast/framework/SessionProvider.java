// Stand-in for the Cast framework's provider of extra session kinds: the app offers none.
package com.google.android.gms.cast.framework;

/**
 * Empty here, while the Cast framework's SessionProvider declares createSession and
 * isSessionRecoverable.
 */
public abstract class SessionProvider {
}

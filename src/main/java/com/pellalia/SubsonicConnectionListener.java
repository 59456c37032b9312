/*
 * Callback reporting whether a Subsonic server connection succeeded, with the certificate name
 * used.
 */
package com.pellalia;

interface SubsonicConnectionListener {
    void subsonicServerResponse(boolean bHasConnected, String cert);
}

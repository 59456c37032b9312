// The device's Google Play services (GoogleApiAvailability): installed and current. Registered in robolectric.properties.
package com.pellalia.stubs;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, with the context ignored; the real GoogleApiAvailability can report Play
        // services missing, outdated or disabled.
        return ConnectionResult.SUCCESS;
    }
}

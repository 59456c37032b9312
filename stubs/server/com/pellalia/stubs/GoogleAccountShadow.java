// The device's Google Play services (GoogleAuthUtil): a token for the device's Google account. Registered in robolectric.properties.
package com.pellalia.stubs;

import android.content.Context;
import com.google.android.gms.auth.GoogleAuthUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class GoogleAccountShadow {
    @Implementation
    public static String getToken(Context context, String accountName, String scope) {
        // The scope is ignored and no auth exception is ever thrown, unlike GoogleAuthUtil.
        return "device-token:" + accountName;
    }
}

// Stand-in for the Spotify sign-in library: signs in at once and hands the activity a TOKEN response through onActivityResult.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.UUID;

public class AuthenticationClient {
    private static final String EXTRA_TYPE = "spotify.auth.type", EXTRA_TOKEN = "spotify.auth.token";

    /** Starts no screen: the result is posted to the activity's onActivityResult with the caller's request code. */
    public static void openLoginActivity(final Activity activity, final int requestCode, AuthenticationRequest request) {
        // The access token is a random UUID, not one issued by Spotify's accounts service.
        final Intent data = new Intent().putExtra(EXTRA_TYPE, request.type.name())
                .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getStringExtra(EXTRA_TYPE) == null)
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
        return new AuthenticationResponse(AuthenticationResponse.Type.valueOf(intent.getStringExtra(EXTRA_TYPE)),
                intent.getStringExtra(EXTRA_TOKEN));
    }
}

/*
 * Supplies the Cast framework's options and points every session at the receiver whose id
 * MonoClientService.APP_ID holds.
 */
package com.pellalia;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * The Cast options, named in the manifest: sessions go to the app's own receiver.
 */
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder().setReceiverApplicationId(MonoClientService.APP_ID).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are offered beyond the one the options above set up.
        return null;
    }
}

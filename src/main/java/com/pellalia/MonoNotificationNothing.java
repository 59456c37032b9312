/*
 * Calls TrackPlayer.notifyNothing once on first creation, not on recreation from saved state, then
 * finishes at once.
 */
package com.pellalia;

import android.app.Activity;
import android.os.Bundle;

public class MonoNotificationNothing extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            TrackPlayer.notifyNothing();
        }

        finish();
    }
}

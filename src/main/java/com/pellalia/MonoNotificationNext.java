/*
 * Calls TrackPlayer.notifyNext on first creation only, skipping it on recreation, then finishes
 * immediately without showing anything.
 */
package com.pellalia;

import android.app.Activity;
import android.os.Bundle;

public class MonoNotificationNext extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            TrackPlayer.notifyNext();
        }

        finish();
    }
}

/*
 * Sends the in-app local broadcast "com.pellalia.service-exit" and finishes at once; when
 * recreated from saved state it skips the broadcast, so each launch sends it at most once.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MonoNotificationExit extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Intent intent = new Intent("com.pellalia.service-exit");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        finish();
    }
}

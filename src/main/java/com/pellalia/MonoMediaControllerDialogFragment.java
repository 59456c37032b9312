/*
 * Shows the media route controller as a frameless, full-screen, untitled dialog whose content is a
 * MonoMediaRouteControllerDialog.
 */
package com.pellalia;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class MonoMediaControllerDialogFragment extends MediaRouteControllerDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the frame and theme
        // to apply.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(
            Context context, Bundle savedInstanceState) {
        return new MonoMediaRouteControllerDialog(context);
    }
}

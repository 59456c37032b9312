/*
 * A route controller dialog that adds nothing to the androidx MediaRouteControllerDialog; its
 * constructor only passes the context to the base class.
 */
package com.pellalia;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteControllerDialog;

/**
 * Mono's route controller dialog (from MonoMediaControllerDialogFragment): the androidx one.
 */
public class MonoMediaRouteControllerDialog extends MediaRouteControllerDialog {
    public MonoMediaRouteControllerDialog(Context context) {
        super(context);
    }
}

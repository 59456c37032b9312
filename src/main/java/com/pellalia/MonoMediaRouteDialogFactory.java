/*
 * Makes the media route button use MonoMediaControllerDialogFragment as its controller dialog.
 */
package com.pellalia;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

public class MonoMediaRouteDialogFactory extends MediaRouteDialogFactory {

    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MonoMediaControllerDialogFragment();
    }
}

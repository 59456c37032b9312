/*
 * Callback for a tap or long press on a launcher item, given its view and position.
 */
package com.pellalia;

import android.view.View;

public interface LauncherClickListener
    {

    void onClick(View view, int position);

    void onLongClick(View view, int position);

    }

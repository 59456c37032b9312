// Stand-in for the showcase (help tour) library: shows each item's text by its view, one at a time, each dismissed with its button.
package com.MonoShowcase;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class MonoShowcaseSequence {
    private final Activity _activity;
    private final List<Item> _items = new ArrayList<>();
    private ShowcaseConfig _config = new ShowcaseConfig();

    public MonoShowcaseSequence(Activity activity) {
        _activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        _config = config;
    }

    public void addSequenceItem(View view, String content, String button, boolean scaleText, boolean trackOn) {
        _items.add(new Item(view, content, button));
    }

    public void start() {
        _show(0);
    }

    private void _show(final int i) {
        if (i >= _items.size()) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (_activity.isFinishing()) return;
            Item item = _items.get(i);
            AlertDialog d = new AlertDialog.Builder(_activity).setMessage(item.content).setCancelable(false)
                    .setPositiveButton(item.button, (dialog, which) -> _show(i + 1)).create();
            View v = item.view;
            if (v != null && v.isShown()) {
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                int h = _activity.getWindow().getDecorView().getHeight();
                boolean below = at[1] + v.getHeight() / 2 < h / 2;
                WindowManager.LayoutParams lp = d.getWindow().getAttributes();
                lp.gravity = below ? Gravity.TOP : Gravity.BOTTOM;
                lp.y = below ? at[1] + v.getHeight() : h - at[1];
                d.getWindow().setAttributes(lp);
            }
            d.show();
        }, _config.delay);
    }

    private static class Item {
        final View view;
        final String content, button;

        Item(View view, String content, String button) {
            this.view = view;
            this.content = content;
            this.button = button;
        }
    }
}

/*
 * Overrides getContextMenuInfo so that a context menu opened on this view carries a
 * TextViewContextMenuInfo holding the view itself. A menu handler casts the info and reads
 * targetView, for example to get its tag.
 */
package com.pellalia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView whose context menu info names the view itself, so a menu handler can read its tag.
 */
public class TextViewWithContextMenuInfo extends TextView {
    /**
     * Only the attribute constructor is given, so the view is built by layout inflation.
     */
    public TextViewWithContextMenuInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return new TextViewContextMenuInfo(this);
    }

    public static class TextViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public View targetView;

        public TextViewContextMenuInfo(View targetView) {
            this.targetView = targetView;
        }
    }
}

/*
 * Shows a clear icon at the end of the field whenever it holds text, and clears the text when a
 * touch is released over that icon. A TextWatcher keeps the right-hand compound drawable in step
 * with the text length, and onTouchEvent checks for that drawable before acting, so the icon's
 * presence is the state both sides share. Selection changes are forwarded to every registered
 * listener in the order they were added.
 */
package com.pellalia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText with a clear button at its end while it holds text, and listeners for selection changes.
 */
public class ClearableEditText extends EditText {
    public interface onSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    private List<onSelectionChangedListener> _selectionListeners;
    private Drawable _clear;

    public ClearableEditText(Context context) {
        super(context);
        _init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    private void _init() {
        _selectionListeners = new ArrayList<>();
        // Bounds must be set here because setCompoundDrawables draws with the bounds the drawable
        // already has.
        _clear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        _clear.setBounds(0, 0, _clear.getIntrinsicWidth(), _clear.getIntrinsicHeight());
        _showClear(length() > 0);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { _showClear(s.length() > 0); }
        });
    }

    private void _showClear(boolean show) {
        Drawable[] d = getCompoundDrawables();
        // Slots run left, top, right, bottom; only the right one changes, so any other drawables
        // set in XML are kept.
        setCompoundDrawables(d[0], d[1], show ? _clear : null, d[3]);
    }

    public void addOnSelectionChangedListener(onSelectionChangedListener listener) {
        _selectionListeners.add(listener);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // the TextView constructor reports a selection before _init has run
        if (_selectionListeners != null)
            for (onSelectionChangedListener l : _selectionListeners) l.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch counts when it lands within the icon's width plus the right padding from the
        // right edge; for example, width 600, padding 16 and icon 48 accept x ≥ 536.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - _clear.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}

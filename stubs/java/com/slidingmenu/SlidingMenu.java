// Stand-in for the SlidingMenu library: the activity's content slides aside to show a menu layout behind it.
package com.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout _behind, _above;
    private int _touchMode = TOUCHMODE_MARGIN, _offset, _shadowWidth;
    private Drawable _shadow;
    private float _fade, _downX;
    private boolean _open, _tapToClose;

    public SlidingMenu(Context context) {
        super(context);
        _behind = new FrameLayout(context);
        _behind.setId(View.generateViewId());
        _behind.setVisibility(INVISIBLE);
        _above = new FrameLayout(context);
        addView(_behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(_above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Only LEFT is offered: the menu lies on the left. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
        _touchMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        _shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        _shadow = getContext().getDrawable(resId);
    }

    /** The content keeps this many pixels on screen while the menu is open. */
    public void setBehindOffset(int px) {
        _offset = px;
        ((LayoutParams) _behind.getLayoutParams()).rightMargin = px;
        _behind.requestLayout();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    public void setFadeDegree(float degree) {
        _fade = degree;
    }

    /** Moves the activity's content views above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, so the content views always move, as with the library's
        // SLIDING_CONTENT. SLIDING_WINDOW, which in the library slides the whole window together
        // with its title bar, is not offered here.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View v = content.getChildAt(0);
            content.removeViewAt(0);
            _above.addView(v);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        _behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, _behind, true);
    }

    public void toggle() {
        _open = !_open;
        if (_open) _behind.setVisibility(VISIBLE);
        final float width = Math.max(1, getWidth() - _offset);
        _above.animate().translationX(_open ? width : 0).setDuration(250)
                .setUpdateListener(a -> {
                    _behind.setAlpha(1 - _fade * (1 - _above.getTranslationX() / width));
                    invalidate();
                })
                .withEndAction(() -> { if (!_open) _behind.setVisibility(INVISIBLE); });
    }

    /** Swipe right opens (from the left edge, or anywhere in TOUCHMODE_FULLSCREEN); a tap on the content closes. */
    private boolean _gesture(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = e.getX();
                _tapToClose = _open && _downX >= _above.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float margin = 48 * getResources().getDisplayMetrics().density;
                // Once a swipe passes the touch slop, opening runs the whole animation, instead of
                // following the finger as the library's drag does.
                if (!_open && e.getX() - _downX > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && (_touchMode == TOUCHMODE_FULLSCREEN || _downX < margin)) {
                    toggle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (_tapToClose) {
                    _tapToClose = false;
                    toggle();
                    return true;
                }
        }
        return _tapToClose;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return _gesture(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        _gesture(e);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int x = (int) _above.getTranslationX();
        if (_shadow != null && x > 0) {
            _shadow.setBounds(x - _shadowWidth, 0, x, getHeight());
            _shadow.draw(canvas);
        }
    }
}

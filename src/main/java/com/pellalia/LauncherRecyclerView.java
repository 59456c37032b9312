/*
 * A RecyclerView that keeps a 480:160 (3:1) shape, with its width capped at 480dp. Display metrics
 * are read on the first measure pass into static fields shared by all instances, and later passes
 * reuse the cached exact measure specs.
 */
package com.pellalia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

public class LauncherRecyclerView extends RecyclerView
    {
    private static DisplayMetrics _metrics = new DisplayMetrics();
    private static int _maxwidth;
    private static int _maxWidthMeasureSpec, _maxHeightMeasureSpec;
    private static boolean _firstTime = true;

    public LauncherRecyclerView(Context context)
        {
        super(context, null);
        }

    public LauncherRecyclerView(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        }

    public LauncherRecyclerView(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
        {
        Context context = MonoApp.getApp();

        // _firstTime only becomes false once the window manager was found, so a failed lookup is
        // retried on the next measure.
        if (_firstTime)
            {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if (wm != null)
                {
                Display display = wm.getDefaultDisplay();
                display.getMetrics(_metrics);
                // Converts 480dp to pixels for this screen, e.g. at density 2.0 this gives 960px.
                _maxwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 480, _metrics);
                _maxWidthMeasureSpec = MeasureSpec.makeMeasureSpec(_maxwidth, MeasureSpec.EXACTLY);
                _maxHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, _metrics), MeasureSpec.EXACTLY);
                _firstTime = false;
                }
            }

        int width = MeasureSpec.getSize(widthSpec);

        // At density 2.0, a width of 1080px exceeds 960 and is measured as exactly 960 by 320px. A
        // width of 720px keeps its width and gets a height of 720*160/480 = 240px, with the
        // multiply done first so integer division loses less.
        if (width > _maxwidth)
            super.onMeasure(_maxWidthMeasureSpec, _maxHeightMeasureSpec);
        else
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(width * 160 / 480, MeasureSpec.EXACTLY));
        }
    }

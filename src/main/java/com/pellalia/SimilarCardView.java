/*
 * Only measurement is overridden: the width spec passes through unchanged and the height spec is
 * replaced.
 */
package com.pellalia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.cardview.widget.CardView;

// Card view whose height is its width plus a fixed margin
public class SimilarCardView extends CardView
{

    public SimilarCardView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)MonoApp.getApp().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        // 43 dp is converted to pixels with the display density, e.g. 86 px at density 2.0, so a
        // card 500 px wide measures 586 px tall.
        int extraHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43 + 0, displaymetrics);
        int height = MeasureSpec.getSize(widthMeasureSpec) + extraHeight;

        // EXACTLY overrides whatever height the parent asked for.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

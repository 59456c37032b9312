package com.pellalia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.cardview.widget.CardView;

/**
 * Card that is measured wider than its parent offers, so the next item shows partly.
 */
public class SubsonicCardView extends CardView {

    public SubsonicCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // DisplayMetrics class has the dimensions of the screen...
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) MonoApp.getApp().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = MeasureSpec.getSize(widthMeasureSpec); // width offered by the parent
        // The width is extended by 66dp. For example, at a density of 2.0 a 400px offer becomes
        // 400 + 132 = 532px.
        int phwidth = width + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, metrics); // extend beyond the offered width to allow for half-item look
        // EXACTLY makes the card take the widened size instead of shrinking back to the parent's
        // limit.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(phwidth, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

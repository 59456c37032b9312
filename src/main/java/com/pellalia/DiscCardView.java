/*
 * A CardView that measures itself wider than its parent offers. It converts 56 dp to pixels with
 * the display's metrics, adds them to the offered width and forces that width as exact before the
 * normal card measurement runs, while the height spec passes through unchanged.
 */
package com.pellalia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.cardview.widget.CardView;

public class DiscCardView extends CardView {

    public DiscCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        DisplayMetrics met=new DisplayMetrics();
        Context context=MonoApp.getApp();
        WindowManager wm=(WindowManager)(context.getSystemService(
                Context.WINDOW_SERVICE));
        if(wm!=null) {
            wm.getDefaultDisplay().getMetrics(met);

            // Density-independent pixels scale by display density, so 56 dp becomes 112 px at
            // density 2.0.
            int increase =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    56,met);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec) + increase,
                    MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

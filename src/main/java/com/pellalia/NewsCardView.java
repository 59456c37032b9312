/*
 * Card view whose height is fixed at its measured width plus 100dp.
 */
package com.pellalia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.cardview.widget.CardView;

public class NewsCardView extends CardView
{
	public NewsCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) MonoApp.getApp().getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay()
			.getMetrics(displayMetrics);

		int w = MeasureSpec.getSize(widthMeasureSpec);

		// Example: a 1080px width at density 3 adds 300px, giving an exact height of 1380px.
		w += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);

		// Height is fixed to the width plus 100dp
		super.onMeasure(
			widthMeasureSpec,
			MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
	}
}

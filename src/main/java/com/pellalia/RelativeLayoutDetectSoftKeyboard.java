/*
 * Relative layout that, on every measure pass, judges whether the soft keyboard is open and
 * reports the result to the listener. It compares the height it is given with the screen height
 * below the status bar, and detection runs only after setActivity.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class RelativeLayoutDetectSoftKeyboard extends RelativeLayout
{
	private Listener listener;
	Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public interface Listener
	{
		void onSoftKeyboardShown(boolean isShowing);
	}

	public RelativeLayoutDetectSoftKeyboard(Context context, AttributeSet attrs)
	{ super(context, attrs); }

	public void setListener(Listener listener)
	{ this.listener = listener; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (activity != null) {
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay()
				.getMetrics(displayMetrics);
			final int height = MeasureSpec.getSize(heightMeasureSpec);

			Rect rect = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = rect.top;
			int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
			int diffHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
			// Example: a 2000px screen, a 60px status bar and a given height of 1200px give 740px,
			// which is above the 300px of 100dp at density 3, so isShown is true.
			int heightDiff = (screenHeight - statusBarHeight) - height;

			final boolean isShown = heightDiff > diffHeight;

			if (listener != null)
				listener.onSoftKeyboardShown(isShown);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

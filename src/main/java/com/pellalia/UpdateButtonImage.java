/*
 * TimerTask that changes an ImageView's image to a given resource. It posts the change through
 * runOnUiThread because views may only be changed on the UI thread.
 */
package com.pellalia;

import android.app.Activity;
import android.widget.ImageView;

import java.util.TimerTask;

class UpdateButtonImage extends TimerTask {
	
	private Activity _a = null;
	private ImageView _iv = null;
	private int _r = -1;
	
	UpdateButtonImage(Activity a, ImageView iv, int r) {
		_a = a;
		_iv = iv;
		_r = r;
	}

	@Override
	public void run() {
		_a.runOnUiThread(new Runnable() {
			public void run() {
				_iv.setImageResource(_r);
			}
		});
	}

}

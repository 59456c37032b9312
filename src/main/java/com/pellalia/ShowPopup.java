/*
 * Shows the image at a URL in a square, focusable popup anchored to the activity's top-end corner,
 * just below the status bar. Tapping the image dismisses the popup, and any dismissal calls
 * MonoContext.nullShowPopup.
 */
package com.pellalia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

class ShowPopup implements PopupWindow.OnDismissListener
{
    private String _url;
    private ImageView	_imageView;
    private View _view;
    private Activity _activity;
    private int _square;
    private int _statusBarHeight;

    private PopupWindow _popupWindow = null;

    ShowPopup(Activity activity, String url)
    {
        _activity = activity;
        _url = url;
        prepImageView(_activity);
    }

    public void prepImageView(Activity activity)
    {
        // A popup already shown by this object is dismissed before a new one is built, so repeated
        // calls leave at most one on screen.
        if (_popupWindow != null)
            _popupWindow.dismiss();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        Rect previewRect = new Rect();
        Rect realRect = new Rect();
        Window w = activity.getWindow();
        w.getDecorView().getGlobalVisibleRect(previewRect);
        w.getDecorView().getWindowVisibleDisplayFrame(realRect);
        // The status bar height is the gap between the top of the visible display frame and the
        // top of the decor view. For example, 63 px on a 1080 by 1920 screen leaves 1857 px of
        // height, so the square is 1080 px.
        _statusBarHeight = realRect.top - previewRect.top;

        height -= _statusBarHeight;
        if (width < height)
            _square = width;
        else
            _square = height;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _view = inflater.inflate(R.layout.imagepopup, (ViewGroup)activity.findViewById(R.id.imagepopupframe));

        _imageView = (ImageView)_view.findViewById(R.id.imagepopup);
        MonoApp.displayImage(_url, _imageView);

        _imageView.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v)
            {
                if (_popupWindow != null)
                    _popupWindow.dismiss();
            }
        });

        _popupWindow = new PopupWindow(_view, _square, _square, true);
        _popupWindow.showAtLocation(_view.getRootView(), Gravity.TOP | Gravity.END, 0, _statusBarHeight);
        // The listener is attached after the popup is shown; onDismiss runs on a tap or on any
        // other dismissal.
        _popupWindow.setOnDismissListener(this);
    }
    @Override
    public void onDismiss()
    {
        MonoContext.nullShowPopup();
    }
}

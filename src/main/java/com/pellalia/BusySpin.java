/*
 * Shows one app-wide spinner dialog holding a large tinted ProgressBar, tracked in the static
 * _theSpin so any code can dismiss it later. Each start first stops the current spinner, so at
 * most one is tracked at a time. stop dismisses the tracked spinner, clears the reference and does
 * nothing when none is showing.
 */
package com.pellalia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

class BusySpin extends Dialog
{
    private static BusySpin _theSpin;

    static void     start( Context ctx )                    { show(ctx, null, null, 0 ); }
    public static void     start( Context ctx, int offset)  { show(ctx, null, null, offset ); }
    static void     stop()                                  { if( _theSpin != null ) { _theSpin.dismiss(); _theSpin = null; } }

    private static BusySpin show( Context ctx, CharSequence title, CharSequence message, int offset )
    {
        return show( ctx, title, message, false, false, null, offset );
    }

    /**
     * The title, cancel flag and listener are applied as given; both public start methods pass
     * null, false and null, so back press cannot cancel the spinner.
     */
    private static BusySpin show( Context ctx, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener, int offset )
    {
        stop();

        final BusySpin busySpin = new BusySpin( ctx );

        busySpin.setTitle( title );
        busySpin.setCancelable( cancelable );
        busySpin.setOnCancelListener( cancelListener );

        ProgressBar progressBarView = new ProgressBar( ctx, null, android.R.attr.progressBarStyleLarge );
        progressBarView.getIndeterminateDrawable().setColorFilter( 0xFF0099CC, PorterDuff.Mode.SRC_IN ); // blue
        busySpin.addContentView( progressBarView, new WindowManager.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        busySpin.show();
        // The offset is applied after show, once the dialog's window attributes exist. It shifts
        // the dialog vertically by offset pixels from its default placement.
        if( offset != 0 )
        {
            android.view.WindowManager.LayoutParams fixParams = busySpin.getWindow().getAttributes();
            fixParams.y += offset;
            busySpin.getWindow().setAttributes(fixParams);
        }

        _theSpin = busySpin;
        return busySpin;
    }

    private BusySpin( Context ctx )
    {
        super( ctx, R.style.BusySpin );
    }
}

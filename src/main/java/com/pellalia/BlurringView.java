package com.pellalia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

/**
 * Draws a downsampled, blurred copy of another view at that view's position, with an overlay
 * colour on top.
 */
@SuppressWarnings( "deprecation" )
public class BlurringView extends View
{
    private int                 _downsampleFactor;
    private int                 _overlayColor;
    private Bitmap              _blurredBitmap;
    private Bitmap              _bitmapToBlur;
    private RenderScript        _renderScript;
    private ScriptIntrinsicBlur _blurScript;
    private Allocation          _blurInput;
    private Allocation          _blurOutput;
    private boolean             _downsampleFactorChanged;
    private Canvas              _blurringCanvas;
    private int                 _blurredViewWidth;
    private int                 _blurredViewHeight;

    private View                _blurredView;

    public BlurringView( Context context )
    {
        this( context, null );
    }

    public BlurringView( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        Resources resources = getResources();
        final int defaultBlurRadius        = resources.getInteger( R.integer.default_blur_radius );
        final int defaultDownsampleFactor  = resources.getInteger( R.integer.default_downsample_factor );
        final int defaultOverlayColor      = resources.getColor( R.color.default_overlay_color );

        // The blur script must exist before setBlurRadius below, which calls into it.
        initializeRenderScript( context );

        // Attribute indices in R.styleable.BlurringView: blur radius, downsample factor, overlay color
        TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.BlurringView );
        setBlurRadius(          typedArray.getInt(   0, defaultBlurRadius ) );
        setDownsampleFactor(    typedArray.getInt(   1, defaultDownsampleFactor ) );
        setOverlayColor(        typedArray.getColor( 2, defaultOverlayColor ) );
        typedArray.recycle();
    }

    public void setBlurredView( View view )
    {
        _blurredView = view;
    }

    /*
    Notes:
    An issue here is the drawing order - we need the View above us to be drawn after the view we blur is drawn.
    It doesn't have to actually be a View *on* top of blurred view, it just has to be drawing after it.
     */
    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        if( _blurredView != null )
        {
            // prepare() runs on every draw but only rebuilds bitmaps, canvas and allocations when
            // the target size or the downsample factor changes.
            if( prepare() )
            {
                // The bitmap is reused between frames, so it is cleared first; a plain colour
                // background is used as the fill, anything else clears to transparent.
                if( _blurredView.getBackground() == null || !(_blurredView.getBackground() instanceof ColorDrawable ) )
                    _bitmapToBlur.eraseColor( Color.TRANSPARENT );
                else
                {
                    int color = ((ColorDrawable) _blurredView.getBackground()).getColor();
                    _bitmapToBlur.eraseColor( color );
                }

                _blurredView.draw( _blurringCanvas );
                blur();
                canvas.save();
                // Moves by the offset between the two views so the blur lines up with the blurred
                // view, then scales by the factor to bring the small bitmap back to full size.
                canvas.translate( _blurredView.getX() - getX(), _blurredView.getY() - getY() );
                canvas.scale( _downsampleFactor, _downsampleFactor );
                canvas.drawBitmap( _blurredBitmap, 0, 0, null );
                canvas.restore();
            }

            // The overlay is drawn even when prepare() fails.
            canvas.drawColor( _overlayColor );
        }
    }

    /**
     * Sets the blur radius.
     *
     * @param radius the radius to use
     */
    public void setBlurRadius( int radius )
    {
        _blurScript.setRadius( radius );
    }

    /**
     * Sets the factor to scale the bitmap by before blurring. A higher factor will result in faster
     * blurring, but lower quality.
     */
    public void setDownsampleFactor( int factor )
    {
        // Zero would divide by zero in prepare(), and negative values would give negative bitmap
        // sizes.
        if( ( factor <= 0 ) )
            throw new IllegalArgumentException( "Downsample factor must be greater than 0." );

        if( _downsampleFactor != factor )
        {
            _downsampleFactor = factor;
            _downsampleFactorChanged = true; // Force re-creation of the blurring bitmap
        }
    }

    /**
     * Set a color to be drawn over the blurred image.
     */
    public void setOverlayColor( int color )
    {
        _overlayColor = color;
    }

    @SuppressWarnings( "deprecation" )
    private void initializeRenderScript( Context context )
    {
        _renderScript = RenderScript.create( context );
        _blurScript = ScriptIntrinsicBlur.create( _renderScript, Element.U8_4( _renderScript ) );
    }

    protected boolean prepare()
    {
        final int width  = _blurredView.getWidth();
        final int height = _blurredView.getHeight();
        if( _blurringCanvas == null || _downsampleFactorChanged || _blurredViewWidth != width || _blurredViewHeight != height )
        {
            _downsampleFactorChanged = false;
            _blurredViewWidth = width;
            _blurredViewHeight = height;

            // Example: width 1080 with factor 8 gives 135, rounded to 136 below; an exact multiple
            // still gains 4, so 120 becomes 124 and a size is never 0.
            int scaledWidth  = width  / _downsampleFactor;
            int scaledHeight = height / _downsampleFactor;

            // Make the bitmap sizes a multiple of 4
            scaledWidth =  scaledWidth  - ( scaledWidth % 4 )  + 4;
            scaledHeight = scaledHeight - ( scaledHeight % 4 ) + 4;

            // Re-create the bitmaps if they don't exist yet or their size has changed
            if( _blurredBitmap == null ||
                _blurredBitmap.getWidth() != scaledWidth ||
                _blurredBitmap.getHeight() != scaledHeight )
            {
                // Bitmaps are kept when the new scaled size matches, but the canvas and
                // allocations below are always recreated.
                _bitmapToBlur = Bitmap.createBitmap( scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888 );
                if( _bitmapToBlur == null )
                    return false;

                _blurredBitmap = Bitmap.createBitmap( scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888 );
                if( _blurredBitmap == null )
                    return false;
            }

            // Create the canvas...
            _blurringCanvas = new Canvas( _bitmapToBlur );

            // Setup the scale on the canvas (reverse since we're going from larger to smaller)
            _blurringCanvas.scale( 1f / _downsampleFactor, 1f / _downsampleFactor );

            // Recreate the Allocations...
            _blurInput = Allocation.createFromBitmap(
                _renderScript,
                _bitmapToBlur,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT );
            // The output has the input's type, so copyTo() fits _blurredBitmap, which has the same
            // size and config.
            _blurOutput = Allocation.createTyped( _renderScript, _blurInput.getType() );
        }
        return true;
    }

    /**
     * Expects _bitmapToBlur to already hold the drawn view; the result lands in _blurredBitmap.
     */
    protected void blur()
    {
        // Perform the Renderscript
        _blurInput.copyFrom( _bitmapToBlur );
        _blurScript.setInput( _blurInput );
        _blurScript.forEach( _blurOutput );

        // Copy the output to the blurred bitmap
        _blurOutput.copyTo( _blurredBitmap );
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Releases the RenderScript context when the view leaves the window.
        if( _renderScript != null )
            _renderScript.destroy();
    }
}

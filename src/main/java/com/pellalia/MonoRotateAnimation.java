/*
 * A rotation that can pause: while paused, each frame moves the start time so the elapsed time
 * stays fixed and the angle freezes. resume stops moving it, so the turn continues from the frozen
 * angle.
 */
package com.pellalia;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class MonoRotateAnimation extends RotateAnimation {
    private long mElapsedAtPause = 0;
    private boolean mPaused = false;

    public MonoRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue ) {

        super( fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue );
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // pause() zeroes the stored value so the first paused frame records it. Example: paused
        // 1200 ms in, later frames set the start to now minus 1200.
        if (mPaused && mElapsedAtPause == 0) {
            mElapsedAtPause = currentTime - getStartTime();
        }
        if (mPaused)
            setStartTime( currentTime - mElapsedAtPause );
        return super.getTransformation( currentTime, outTransformation );
    }

    public void pause() {
        mElapsedAtPause = 0;
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }
}

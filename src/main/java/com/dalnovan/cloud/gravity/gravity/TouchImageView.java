/*
 * Zooms an ImageView's picture with pinch gestures. Every touch goes to a ScaleGestureDetector,
 * whose onScale updates the cumulative zoom. It then post-scales one shared Matrix about the pinch
 * focus, keeping zoom between 1 and MAX_ZOOM.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view whose picture zooms on a pinch, between its fitted size and four times that.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final ScaleGestureDetector scaleDetector;
    private final Matrix zoomMatrix = new Matrix();
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so zoom times factor stays within 1 and MAX_ZOOM: at zoom 3, a
                // pinch factor of 2 is cut to 4/3, giving 4.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                if (zoom == 1f) {
                    // The first zoom starts from the matrix that the scale type drew with.
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returns true even when no pinch is detected, so the view keeps receiving the rest of
        // each gesture.
        return true;
    }
}

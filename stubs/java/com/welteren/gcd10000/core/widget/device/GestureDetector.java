// Stand-in for the camera P2P SDK's gesture detector: Android's detector for one finger, plus a zoom callback for
// two-finger moves.
package com.welteren.gcd10000.core.widget.device;

import android.content.Context;
import android.view.MotionEvent;

public class GestureDetector {

    public interface OnZoomInListener {
        void onZoom(MotionEvent event);
    }

    /** Same callbacks, with empty defaults, as Android's SimpleOnGestureListener. */
    public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
    }

    private final android.view.GestureDetector detector;
    private OnZoomInListener zoomListener;

    public GestureDetector(Context context, SimpleOnGestureListener listener) {
        detector = new android.view.GestureDetector(context, listener);
    }

    public void setOnZoomInListener(OnZoomInListener listener) {
        this.zoomListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 && zoomListener != null) {
            zoomListener.onZoom(event);
            return true;
        }
        return detector.onTouchEvent(event);
    }
}

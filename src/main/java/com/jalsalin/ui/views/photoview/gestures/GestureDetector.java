/*
 * Consumes MotionEvents, reports scaling state, and accepts an OnGestureListener to receive
 * gestures.
 */
package com.jalsalin.ui.views.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);
}

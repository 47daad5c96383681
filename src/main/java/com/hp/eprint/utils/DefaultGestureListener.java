/*
 * Gesture listener that consumes down, fling, scroll and single-tap-up events by returning true
 * and ignores press callbacks. Subclasses override just the gestures they need.
 */
package com.hp.eprint.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DefaultGestureListener implements GestureDetector.OnGestureListener {

    /**
     * GestureDetector reports the later gestures of a touch only if onDown returns true.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

}

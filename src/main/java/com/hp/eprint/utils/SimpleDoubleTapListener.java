/*
 * Gives empty GestureDetector double-tap callbacks. Each returns false, which tells the detector
 * the event was not consumed, so a subclass that overrides one gesture leaves the others
 * unhandled.
 */
package com.hp.eprint.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double-tap listener that ignores every event; subclasses override only what they need.
 */
public class SimpleDoubleTapListener implements GestureDetector.OnDoubleTapListener {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}

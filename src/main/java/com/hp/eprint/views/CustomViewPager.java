package com.hp.eprint.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * ViewPager whose swiping can be switched off. It also tells a horizontal scroll view of the
 * activity whether it may intercept touch events, and forwards touches to an optional gesture
 * detector.
 */
public class CustomViewPager extends ViewPager {

    private boolean swipeEnabled = true;
    private GestureDetectorCompat gestureDetector;
    protected int scrollViewId;
    protected FragmentActivity activity;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Default lets the scroll view never intercept; subclasses narrow this to a touch area.
     */
    protected boolean allowsTouch(MotionEvent ev) {
        return true;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Checked on every intercept call, so the scroll view's permission follows each event.
        if (null != activity) {
            HorizontalScrollView hsv = (HorizontalScrollView)activity.findViewById(scrollViewId);
            if (hsv != null) {
                hsv.requestDisallowInterceptTouchEvent(allowsTouch(ev));
            }
        }

        /* Never intercept while swiping is disabled */
        return swipeEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        // With swiping off every touch is reported as unhandled, but the gesture detector still
        // sees it.
        if (swipeEnabled) {
            try {
                return super.onTouchEvent(ev);
            } catch (Throwable t) {
                // Rather than crash the app when the pager fails on the event, cancel the gesture.
                try {
                    // A synthetic cancel at the same position resets the pager's drag state after
                    // a failure.
                    super.onTouchEvent(MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
                                    MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(),
                                    ev.getMetaState()));
                } catch (Throwable t2) {
                    // Ignored, the event is reported as not handled
                }
            }
        }
        return false;
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setHorizontalScroll(FragmentActivity activity, int scrollId) {
        this.activity = activity;
        this.scrollViewId = scrollId;
    }

    /**
     * Throws if no gesture detector has been set.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener doubleTapListener) {
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}

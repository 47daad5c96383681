/*
 * Adds two listener hooks to the support-library pull-to-refresh layout. One sees every touch
 * dispatched to the layout; the others see each event offered for interception. Both only observe,
 * and the layout's own handling of the gesture is unchanged.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh layout that shows the touches it sees to its listeners before it decides
 * whether the gesture is a refresh pull.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface TouchListener {
        boolean onTouch(MotionEvent event);
    }

    public interface OnInterceptTouchEventListener {
        void onInterceptTouchEvent(MotionEvent event);
    }

    /**
     * Only one at a time: setting it again replaces the previous listener, and null turns it off.
     */
    private TouchListener swipeTouchListener;

    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    private final List<OnInterceptTouchEventListener> interceptListeners = new ArrayList<>();

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeTouchListener(TouchListener listener) {
        swipeTouchListener = listener;
    }

    public void addOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        interceptListeners.add(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // every touch of the gesture reaches here once, also those that go to onTouchEvent once
        // the layout has taken the drag
        if (swipeTouchListener != null) {
            // Its return value is ignored, so the listener cannot stop or consume the event.
            swipeTouchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // These run only while the layout has not yet taken the gesture, because the platform
        // stops calling onInterceptTouchEvent for the rest of a gesture once it has returned true,
        // or when a child disallows interception.
        for (OnInterceptTouchEventListener listener : interceptListeners) {
            listener.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}

/*
 * Wraps the platform horizontal scroll view with one switch that gates both its touch interception
 * and its own touch handling. It also adds a fling that moves the content without changing focus.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose touch scrolling can be switched off, so that a child that scrolls
 * itself, such as a preview pager or a crop editor, keeps the gesture.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    /**
     * True by default, so the view scrolls like its parent class until switched off.
     */
    private boolean horizontalScrollIntercept = true;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param intercept false to leave horizontal drags to the children
     */
    public void sethorizontalScrollIntercept(boolean intercept) {
        this.horizontalScrollIntercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With interception off, the super call is skipped entirely, so the scroll view never
        // starts a drag and every event goes on to the children.
        return horizontalScrollIntercept && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super means the view neither scrolls nor consumes
        // touches that reach it directly.
        return horizontalScrollIntercept && super.onTouchEvent(ev);
    }

    /** Only scrolls: the focus stays where it is, not handed to a view the fling brings in. */
    @Override
    public void fling(int velocityX) {
        int focusability = getDescendantFocusability();
        // Blocking descendants only for the fling, then restoring the setting read just before,
        // leaves whatever focus policy the view already had in place.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        super.fling(velocityX);
        setDescendantFocusability(focusability);
    }
}

/*
 * Small working replacement for the sliding side-menu library (not served). It takes over the
 * activity's content, lays the menu over it and shows or hides the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    /** Told when the menu has closed. */
    public interface OnClosedListener {
        void onClosed();
    }

    /** Told when the menu has opened. */
    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout above;
    private final FrameLayout behind;
    private boolean slidingEnabled = true;
    private OnClosedListener closedListener;
    private OnOpenedListener openedListener;

    public SlidingMenu(Context context) {
        super(context);
        above = new FrameLayout(context);
        behind = new FrameLayout(context);
        behind.setVisibility(GONE);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Attaches to the activity: its content moves above, the menu goes behind. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    /**
     * Ignored here, as are the touch mode and fade degree below, so the menu always covers the
     * content; in the library these choose the side, the touch area and the fade.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setBehindOffsetRes(int dimenRes) {
        ((LayoutParams) behind.getLayoutParams()).rightMargin =
                getResources().getDimensionPixelSize(dimenRes);
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    /**
     * Only stored here: toggle never reads it, and there is no dragging to turn off, whereas in
     * the library the flag stops the menu being dragged open.
     */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Whether sliding is enabled. */
    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    /** Whether the menu is showing. */
    public boolean isMenuShowing() {
        return behind.getVisibility() == VISIBLE;
    }

    /** Shows the content, closing the menu. */
    public void showContent(boolean animate) {
        // The animate flag is ignored and the menu just hides; the library slides the content back
        // when it is true.
        if (isMenuShowing()) {
            behind.setVisibility(GONE);
            if (closedListener != null) {
                closedListener.onClosed();
            }
        }
    }

    /** Toggles between menu and content. */
    public void toggle() {
        if (isMenuShowing()) {
            showContent(true);
        } else {
            behind.setVisibility(VISIBLE);
            if (openedListener != null) {
                openedListener.onOpened();
            }
        }
    }
}

package com.hp.android.print.email;

import android.view.MotionEvent;

import com.hp.eprint.views.CustomSwipeRefreshLayout;

/**
 * Touch listener for the swipe refresh layout.
 * Reports false when ACTION_UP is dispatched, and true on ACTION_CANCEL
 * or when the finger moves vertically by more than 10 pixels.
 */
public class SwipeRefreshTouchListener implements CustomSwipeRefreshLayout.TouchListener {
    private float startY = 0.0f;
    private RefreshStateListener listener;

    public SwipeRefreshTouchListener(RefreshStateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start position is recorded on ACTION_DOWN. Every later ACTION_MOVE is
                // measured against it, not against the previous move.
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The threshold is strict and applies in either direction. From a start of 100, a
                // move to 111 or 89 reports true, and a move to 110 reports nothing. Each
                // qualifying move reports again.
                if (Math.abs(ev.getY() - startY) > 10f) {
                    listener.onRefreshStateChanged(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                listener.onRefreshStateChanged(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                listener.onRefreshStateChanged(true);
                break;
        }
        // Every event is consumed, whichever action it carries.
        return true;
    }

    public interface RefreshStateListener {
        void onRefreshStateChanged(boolean isActive);
    }
}

/*
 * Horizontal scroll view that reports every scroll change to an optional listener. Once an
 * activity is set, each interception check also asks that activity's home_screen_hsv_scroll_main
 * view not to intercept, so the touch stays with this nested scroll.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.hp.android.print.R;

public class MenuHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollChangedListener {
        void onScrolled();
    }

    private OnScrollChangedListener scrollListener;
    private FragmentActivity activity;

    public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (null != activity) {
            HorizontalScrollView hsv =
                    (HorizontalScrollView)activity.findViewById(R.id.home_screen_hsv_scroll_main);
            // The request is repeated on every check, because a disallow flag set this way lasts
            // only until the next gesture starts.
            hsv.requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != scrollListener) {
            scrollListener.onScrolled();
        }
    }

    public void setHorizontalScroll(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }
}

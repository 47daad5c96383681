/*
 * Extends WebView in two ways. Before the view's own interception, the listener sees every touch
 * event and can claim it by returning true. measureContent remeasures the view at its current
 * width with no height limit, then lays it out at that size from the origin, so the whole content
 * takes part in the layout.
 */
package com.hp.android.print.webbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * The web view of the browser and of e-mail bodies: it lets a listener take touches before the
 * page does, and measures itself at the full height of its content for printing.
 */
public class WebViewEprint extends WebView {

    /** Answers whether a touch is taken from the page. */
    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent event);
    }

    private OnInterceptTouchEventListener interceptListener;

    public WebViewEprint(Context context) {
        super(context);
    }

    public WebViewEprint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewEprint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        interceptListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true sends the gesture's further events to this view instead of the views
        // inside it; otherwise WebView decides as usual.
        if (interceptListener != null && interceptListener.onInterceptTouchEvent(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /** Measures and lays out the view at its width and the whole height of its content. */
    public void measureContent() {
        // EXACTLY keeps the current width, and UNSPECIFIED lets the page report its full height
        // instead of the screen's; the view must already have a width, or it is measured 0 wide.
        measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Example: at 1080 pixels wide with content 5000 pixels tall, the view is laid out 1080 by
        // 5000.
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}

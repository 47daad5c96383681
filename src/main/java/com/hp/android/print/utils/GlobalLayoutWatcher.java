/*
 * Registers itself on a view's ViewTreeObserver when constructed, runs the callback on the first
 * global layout, then unregisters. The observer is held weakly. Calling removeListener earlier
 * cancels the watch, so the callback never runs.
 */
package com.hp.android.print.utils;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Watch for a global layout (initial measurement and arrangement of children) of a view.
 */
public class GlobalLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Callback invoked after the first global layout.
     */
    public interface LayoutCallback {
        public void onLayoutComplete();
    }

    /**
     * Weak so the watcher does not keep the observer reachable; a cleared reference just skips
     * unregistering.
     */
    private final WeakReference<ViewTreeObserver> observerRef;

    private LayoutCallback callback;

    private boolean layoutHandled;

    public GlobalLayoutWatcher(@NonNull View view, @NonNull LayoutCallback callback) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        this.observerRef = new WeakReference<>(observer);
        observer.addOnGlobalLayoutListener(this);
        this.callback = callback;
    }

    public void removeListener() {
        ViewTreeObserver observer = observerRef.get();
        // Removal is skipped on a dead observer, which Android rejects with an exception; API 16
        // and later use the renamed removal method.
        if (observer != null && observer.isAlive()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeOnGlobalLayoutListener(this);
            } else {
                observer.removeGlobalOnLayoutListener(this);
            }
        }
        // ensures callback cannot be triggered
        layoutHandled = true;
        // don't reference local object if possible
        callback = null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout() {
        if (!layoutHandled) {
            layoutHandled = true;
            if (callback != null) {
                callback.onLayoutComplete();
            }
        }
        // Runs even when the layout was already handled, so a listener that fires again still
        // unregisters itself.
        removeListener();
    }
}

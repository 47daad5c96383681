/*
 * Process-wide singleton that holds a zoom value and weak references to a web view, a fragment and
 * an activity. Storing those objects here does not keep them from being garbage-collected, and
 * only the zoom has a getter.
 */
package com.hp.android.print.webbrowser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.ref.WeakReference;

public class BrowserReferences {

    /**
     * PagePrintTask writes the rendered bitmap's height here.
     */
    private float zoom;
    private static BrowserReferences mInstance = null;

    private WeakReference<WebViewEprint> webViewRef;
    private WeakReference<Fragment> fragmentRef;
    private WeakReference<FragmentActivity> activityRef;

    private BrowserReferences() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized BrowserReferences getInstance() {
        if (null == mInstance) {
            mInstance = new BrowserReferences();
        }
        return mInstance;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;

    }

    public void setFragment(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public void setActivity(FragmentActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setWebView(WebViewEprint webView) {
        webViewRef = new WeakReference<>(webView);
    }

    public float getZoom() {
        return zoom;
    }
}

/*
 * Shares one instance, created when the class loads, whose public fields any code can set and
 * read; nothing here resets them, so they keep their values until a caller clears them, and
 * pictureHeight starts at 0.
 */
package com.hp.android.print.webbrowser;

import android.support.v4.app.Fragment;

/**
 * What the web preview keeps of the page being printed: the browser, its view and the height of
 * the page's picture, which the job settings divide into pages. Cleared when the preview closes.
 */
public final class WebCache {
    private static final WebCache INSTANCE = new WebCache();

    public Fragment webBrowser;
    public WebViewEprint webView;
    public float pictureHeight;

    private WebCache() {
    }

    public static WebCache getInstance() {
        return INSTANCE;
    }
}

/*
 * Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker of the old analytics
 * library (not served; an analytics service is not rebuilt). It keeps the page views and events it
 * is given in memory until a dispatch, and sends nothing anywhere. The single-letter names are the
 * ones the project's code calls: a(id, context) starts, a(page) tracks a page view, b() dispatches,
 * d() stops.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> pending = new ArrayList<String>();
    private String accountId;

    public static GoogleAnalyticsTracker getInstance()
    {
        return INSTANCE;
    }

    /** Starts a session for the account. */
    public synchronized void a(String accountId, Context context)
    {
        this.accountId = accountId;
    }

    /** Tracks a page view. */
    public synchronized void a(String page)
    {
        pending.add("page:" + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value)
    {
        pending.add("event:" + category + "/" + action + "/" + label + "/" + value);
    }

    /** Dispatches the pending hits: with no server to send them to, they are dropped. */
    public synchronized boolean b()
    {
        boolean any = !pending.isEmpty();
        pending.clear();
        return any;
    }

    /** Stops the session. */
    public synchronized void d()
    {
        pending.clear();
        accountId = null;
    }
}

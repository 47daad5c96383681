/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google's analytics library
 * (play-services-analytics-impl, not served). The analytics servers are not rebuilt: trackers made
 * here log each hit they are given instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * getInstance ignores its context, and the dispatch period is kept but never acts, unlike the
 * library's timed dispatch.
 */
public class GoogleAnalytics
{
    private static GoogleAnalytics sInstance;

    private boolean dryRun;
    private int localDispatchPeriod;

    protected GoogleAnalytics()
    {
    }

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** While set, hits are kept back (logged as not sent). */
    public void setDryRun(boolean dryRun)
    {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled()
    {
        return dryRun;
    }

    public void setLocalDispatchPeriod(int seconds)
    {
        this.localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId)
    {
        return new Tracker(this, trackingId);
    }
}

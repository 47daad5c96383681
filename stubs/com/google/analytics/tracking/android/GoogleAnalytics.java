/*
 * Stand-in for com.google.analytics.tracking.android.GoogleAnalytics of the old analytics library
 * (not served). Its trackers hand their hits on to the newer analytics stand-in.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics
{
    private static GoogleAnalytics sInstance;

    private final com.google.android.gms.analytics.GoogleAnalytics analytics;

    private GoogleAnalytics(Context context)
    {
        analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
    }

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    public Tracker getTracker(String trackingId)
    {
        return new Tracker(analytics.newTracker(trackingId));
    }
}

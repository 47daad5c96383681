/*
 * Stand-in for the library class that the app names by its shrunk name c_2: the analytics entry
 * point (a(Context) gives the instance, a(String) a tracker). Hands on to the GoogleAnalytics
 * stand-in beside it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class c_2
{
    private final GoogleAnalytics analytics;

    private c_2(GoogleAnalytics analytics)
    {
        this.analytics = analytics;
    }

    public static c_2 a(Context context)
    {
        return new c_2(GoogleAnalytics.getInstance(context));
    }

    public h a(String trackingId)
    {
        return new h(analytics.newTracker(trackingId));
    }
}

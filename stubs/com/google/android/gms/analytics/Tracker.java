/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google's analytics library (not
 * served): keeps the screen name and logs each hit with the tracking id instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing is queued or sampled: send logs the stored fields merged with the hit, which wins
 * clashes.
 */
public class Tracker
{
    static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private final Map<String, String> params = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId)
    {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void set(String key, String value)
    {
        params.put(key, value);
    }

    public void setScreenName(String screenName)
    {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit)
    {
        Map<String, String> all = new HashMap<String, String>(params);
        all.putAll(hit);
        Log.i(TAG, (analytics.isDryRunEnabled() ? "dry run, not sent " : "hit ") + trackingId + " " + all);
    }
}

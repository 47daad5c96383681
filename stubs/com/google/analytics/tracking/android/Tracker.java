/*
 * Stand-in for com.google.analytics.tracking.android.Tracker of the old analytics library (not
 * served): hands its fields and hits on to the newer analytics stand-in's tracker.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker
{
    private final com.google.android.gms.analytics.Tracker tracker;

    Tracker(com.google.android.gms.analytics.Tracker tracker)
    {
        this.tracker = tracker;
    }

    public void set(String key, String value)
    {
        tracker.set(key, value);
    }

    public void send(Map<String, String> hit)
    {
        tracker.send(hit);
    }
}

/*
 * Stand-in for the library class that the app names by its shrunk name h: a tracker
 * (b(String) sets the screen name, a(Map) sends a hit). Hands on to the Tracker stand-in.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class h
{
    private final Tracker tracker;

    h(Tracker tracker)
    {
        this.tracker = tracker;
    }

    public void b(String screenName)
    {
        tracker.setScreenName(screenName);
    }

    public void a(Map<String, String> hit)
    {
        tracker.send(hit);
    }
}

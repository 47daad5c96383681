/*
 * Stand-in for com.google.analytics.tracking.android.MapBuilder of the old analytics library (not
 * served): builds a hit's fields under the measurement-protocol keys.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder
{
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createAppView()
    {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value)
    {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value != null ? value.toString() : null);
    }

    public MapBuilder set(String key, String value)
    {
        map.put(key, value);
        return this;
    }

    public Map<String, String> build()
    {
        return new HashMap<String, String>(map);
    }
}

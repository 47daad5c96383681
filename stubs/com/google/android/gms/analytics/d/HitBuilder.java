/*
 * Stand-in base of the analytics library's hit builders (shrunk names b_2, e, f, i in this
 * package): collects the hit's fields under the measurement-protocol keys.
 */
package com.google.android.gms.analytics.d;

import java.util.HashMap;
import java.util.Map;

public class HitBuilder<T extends HitBuilder<T>>
{
    private final Map<String, String> fields = new HashMap<String, String>();

    HitBuilder(String hitType)
    {
        fields.put("&t", hitType);
    }

    @SuppressWarnings("unchecked")
    T put(String key, Object value)
    {
        fields.put(key, String.valueOf(value));
        return (T) this;
    }

    /** Builds the hit. */
    public Map<String, String> b()
    {
        return new HashMap<String, String>(fields);
    }
}

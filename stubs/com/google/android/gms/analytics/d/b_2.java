/*
 * Stand-in for the analytics library's event hit builder (shrunk name b_2): a/b/c set category,
 * action and label, a(long) the value, a(int, String) a custom dimension.
 */
package com.google.android.gms.analytics.d;

public class b_2 extends HitBuilder<b_2>
{
    public b_2()
    {
        super("event");
    }

    public b_2 a(String category)
    {
        return put("&ec", category);
    }

    public b_2 b(String action)
    {
        return put("&ea", action);
    }

    public b_2 c(String label)
    {
        return put("&el", label);
    }

    public b_2 a(long value)
    {
        return put("&ev", value);
    }

    public b_2 a(int index, String dimension)
    {
        return put("&cd" + index, dimension);
    }
}

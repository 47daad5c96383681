/*
 * Stand-in for the analytics library's screen-view hit builder (shrunk name f).
 */
package com.google.android.gms.analytics.d;

public class f extends HitBuilder<f>
{
    public f()
    {
        super("screenview");
    }
}

/*
 * Stand-in for the analytics library's transaction hit builder (shrunk name i): a(String) order id,
 * b(String) affiliation, a/b/c(double) revenue, tax and shipping.
 */
package com.google.android.gms.analytics.d;

public class i extends HitBuilder<i>
{
    public i()
    {
        super("transaction");
    }

    public i a(String orderId)
    {
        return put("&ti", orderId);
    }

    public i b(String affiliation)
    {
        return put("&ta", affiliation);
    }

    public i a(double revenue)
    {
        return put("&tr", revenue);
    }

    public i b(double tax)
    {
        return put("&tt", tax);
    }

    public i c(double shipping)
    {
        return put("&ts", shipping);
    }
}

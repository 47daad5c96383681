/*
 * Stand-in for the analytics library's transaction-item hit builder (shrunk name e): order id,
 * name, sku, category, price and quantity.
 */
package com.google.android.gms.analytics.d;

public class e extends HitBuilder<e>
{
    public e()
    {
        super("item");
    }

    public e a(String orderId)
    {
        return put("&ti", orderId);
    }

    public e b(String name)
    {
        return put("&in", name);
    }

    public e c(String sku)
    {
        return put("&ic", sku);
    }

    public e h(String category)
    {
        return put("&iv", category);
    }

    public e a(double price)
    {
        return put("&ip", price);
    }

    public e a(long quantity)
    {
        return put("&iq", quantity);
    }
}

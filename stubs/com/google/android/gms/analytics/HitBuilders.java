/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google's analytics library (not
 * served): each builder collects its hit's fields under the measurement-protocol keys.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the setters shown exist, with values made text by String.valueOf; the library's builders
 * also offer a public set for any key and custom metrics.
 */
public class HitBuilders
{
    public static class HitBuilder<T extends HitBuilder<T>>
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

        public T setCustomDimension(int index, String dimension)
        {
            return put("&cd" + index, dimension);
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder()
        {
            super("event");
        }

        public EventBuilder setCategory(String category)
        {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action)
        {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label)
        {
            return put("&el", label);
        }

        public EventBuilder setValue(long value)
        {
            return put("&ev", value);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder>
    {
        public ItemBuilder()
        {
            super("item");
        }

        public ItemBuilder setTransactionId(String orderId)
        {
            return put("&ti", orderId);
        }

        public ItemBuilder setName(String name)
        {
            return put("&in", name);
        }

        public ItemBuilder setSku(String sku)
        {
            return put("&ic", sku);
        }

        public ItemBuilder setCategory(String category)
        {
            return put("&iv", category);
        }

        public ItemBuilder setPrice(double price)
        {
            return put("&ip", price);
        }

        public ItemBuilder setQuantity(long quantity)
        {
            return put("&iq", quantity);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
    {
        public ScreenViewBuilder()
        {
            super("screenview");
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder>
    {
        public TransactionBuilder()
        {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String orderId)
        {
            return put("&ti", orderId);
        }

        public TransactionBuilder setAffiliation(String affiliation)
        {
            return put("&ta", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue)
        {
            return put("&tr", revenue);
        }

        public TransactionBuilder setTax(double tax)
        {
            return put("&tt", tax);
        }

        public TransactionBuilder setShipping(double shipping)
        {
            return put("&ts", shipping);
        }
    }
}

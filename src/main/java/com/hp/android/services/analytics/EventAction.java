/*
 * Reads an event's category, action, label and value from the intent extras and sends them as one
 * Google Analytics event hit.
 */
package com.hp.android.services.analytics;

import android.content.Intent;

public class EventAction extends AnalyticsAction
{
    private final String action;
    private final String category;
    private final String label;
    private final Long value;

    public EventAction(Intent intent)
    {
        super(intent);
        this.action = intent.getExtras().getString("action");
        this.category = intent.getExtras().getString("category");
        this.label = intent.getExtras().getString("label");
        // The value extra is read as an int and widened to long, so 7 becomes 7L and a missing
        // value becomes 0.
        this.value = (long) intent.getExtras().getInt("value");
    }

    @Override
    public void dispatch()
    {
        com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();

        // Category, action and label go through sanitize, so spaces become underscores and a
        // missing string is sent as the text null.
        tracker.send(builder.setCategory(sanitize(this.category))
                        .setAction(sanitize(this.action))
                        .setLabel(sanitize(this.label))
                        .setValue(this.value.longValue())
                        .build()
        );
    }

    @Override
    public String toString()
    {
        return "Logging event: " + this.action + " | " + this.category + " | " + this.label + " | " + this.value;
    }
}

/*
 * Sends one custom dimension value by attaching it to a fixed placeholder event hit.
 */
package com.hp.android.services.analytics;

import android.content.Intent;

public class DimensionAction extends AnalyticsAction
{
    private final Integer dimensionIndex;
    private final String dimensionName;
    private final String dimensionValue;
    private final Integer dimensionScope;

    public DimensionAction(Intent intent)
    {
        super(intent);

        // getInt returns 0 for a missing index or scope, and getString returns null for a missing
        // name or value. The name and scope appear only in the log text from toString.
        this.dimensionIndex = intent.getExtras().getInt("dimension_index");
        this.dimensionName = intent.getExtras().getString("dimension_name");
        this.dimensionValue = intent.getExtras().getString("dimension_value");
        this.dimensionScope = intent.getExtras().getInt("dimension_scope");
    }

    @Override
    public void dispatch()
    {
        com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();

        // The event fields are constants (category _dimension, action _track, a single-space
        // label, value 0), so only the dimension index and value vary between hits. This value is
        // not passed through sanitize.
        tracker.send(builder.setCategory("_dimension")
                        .setAction("_track")
                        .setLabel(" ")
                        .setValue(0L)
                        .setCustomDimension(this.dimensionIndex, this.dimensionValue)
                        .build()
        );
    }

    @Override
    public String toString()
    {
        return "Logging Dimension: " + this.dimensionIndex + " | " +
                this.dimensionName + " | " +
                this.dimensionValue + " | " +
                this.dimensionScope;
    }
}

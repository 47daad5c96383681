/*
 * Base class for each analytics hit. The constructor keeps the intent and builds a Google
 * Analytics tracker from the application context and the web property string resource. Subclasses
 * read their extras and implement dispatch, and send runs dispatch and then logs the subclass's
 * toString.
 */
package com.hp.android.services.analytics;

import android.content.Context;
import android.content.Intent;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.Logger;

public abstract class AnalyticsAction
{
    protected static final String TAG = AnalyticsService.class.getName();

    protected Intent intent;
    protected com.google.android.gms.analytics.Tracker tracker;

    public AnalyticsAction(Intent intent)
    {
        this.intent = intent;

        Context context = EprintApplication.getAppContext();
        com.google.android.gms.analytics.GoogleAnalytics instance = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);

        this.tracker = instance.newTracker(context.getString(R.string.web_property_id));
    }

    /**
     * Replaces each single space with an underscore, so "Print Job" becomes "Print_Job". A null
     * input yields the text "null" rather than null.
     */
    protected String sanitize(String target)
    {
        return target != null ? target.replaceAll(" ", "_") : "null";
    }

    public void send()
    {
        dispatch();
        Logger.info(TAG, toString());
    }

    protected abstract void dispatch();
}

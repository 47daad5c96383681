/*
 * Records a screen view by setting the tracker's screen name from the page extra and then sending
 * a screen-view hit.
 */
package com.hp.android.services.analytics;

import android.content.Intent;

public class PageAction extends AnalyticsAction
{
    private final String page;

    public PageAction(Intent intent)
    {
        super(intent);
        this.page = intent.getExtras().getString("page");
    }

    @Override
    public void dispatch()
    {
        // The name must be set before send, because the empty screen-view builder carries no name
        // of its own.
        tracker.setScreenName(this.page);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build()); // send data to GA SDK
    }

    @Override
    public String toString()
    {
        return "Logging page: " + this.page;
    }
}

/*
 * Receives analytics intents on the IntentService worker thread and drops any intent without
 * extras. It then checks whether tracking is allowed, has the factory build the matching action
 * and sends it.
 */
package com.hp.android.services.analytics;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Logger;

public class AnalyticsService extends IntentService
{
    protected static final String TAG = AnalyticsService.class.getName();

    public AnalyticsService()
    {
        super("AnalyticsService");
    }

    // will be called asynchronously by Android
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle params = null;

        if (intent != null)
        {
            params = intent.getExtras();
        }

        if (params == null)
        {
            Logger.error(TAG, "Intent or it's extras is null, skip event processing");
            return;
        }
        
        // Tracking goes ahead when the diagnostics manager's enabled flag is true or the intent
        // sets force_store_tracking. The intent is ignored only when both are false.
        Boolean toBeTracked = EprintApplication.getDiagnosticsManager().getEnabledFlag();
        Boolean tracking_enabled = params.getBoolean("force_store_tracking", false);

        if (!toBeTracked && !tracking_enabled)
        {
            return;
        }

        Logger.info(TAG, "Force Traking? " + tracking_enabled);
        Logger.info(TAG, "Service Enabled? " + toBeTracked);

        // An unknown action makes the factory throw, and that exception is not caught here.
        AnalyticsAction action = AnalyticsActionFactory.create(intent);
        action.send();
    }
}

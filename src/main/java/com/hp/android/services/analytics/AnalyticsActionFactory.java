/*
 * Maps an intent's action string to the matching AnalyticsAction subclass and passes the whole
 * intent to that subclass's constructor.
 */
package com.hp.android.services.analytics;

import android.content.Intent;

public class AnalyticsActionFactory
{
    public static AnalyticsAction create(Intent intent)
    {
        AnalyticsAction action = null;
        
        // The action must not be null, because equals is called on it. An action that matches none
        // of the four constants throws IllegalArgumentException instead of returning null.
        String actionKey = intent.getAction();
        if (actionKey.equals(AnalyticsIntents.ACTION_TRACK_EVENT))
        {
            action = new EventAction(intent);
        }
        else if (actionKey.equals(AnalyticsIntents.ACTION_TRACK_PAGE))
        {
            action = new PageAction(intent);
        }
        else if (actionKey.equals(AnalyticsIntents.ACTION_TRACK_DIMENSIONS))
        {
            action = new DimensionAction(intent);
        }
        else if (actionKey.equals(AnalyticsIntents.ACTION_TRACK_ORDER))
        {
            action = new TransactionAction(intent);
        }
        else
        {
            throw new IllegalArgumentException("This action is not available");
        }

        return action;
    }
}

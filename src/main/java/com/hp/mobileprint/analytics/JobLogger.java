/*
 * Logs every event at debug level and forwards it to the analytics service as a service intent.
 * Forwarding needs a context stored by initialize. Until initialize is called, events are only
 * logged.
 */
package com.hp.mobileprint.analytics;

import android.content.Context;
import android.util.Log;

import com.hp.android.services.analytics.AnalyticsAPI;

/**
 * Records the print service's job events and job settings: each is logged and handed on to the
 * app's analytics service once the print service has called initialize.
 */
public final class JobLogger {
    private static final String TAG = "JobLogger";
    private static Context context;

    private JobLogger() {
    }

    public static synchronized void initialize(Context ctx) {
        // Only the application context is stored, so this static field never holds an activity or
        // service.
        context = ctx.getApplicationContext();
    }

    public static void trackEvent(String category, String action, String label) {
        trackEventValue(category, action, label, 0);
    }

    public static void trackEventValue(String category, String action, String label, int value) {
        // The log line is written whether or not the logger has been initialized.
        Log.d(TAG, category + "/" + action + "/" + label + "/" + value);
        Context ctx;
        // The context is read under the same lock that initialize writes it with, so a context set
        // on another thread is seen here.
        synchronized (JobLogger.class) {
            ctx = context;
        }
        if (ctx != null) {
            ctx.startService(AnalyticsAPI.getNewAnalyticsTrackEvent(category, action, label, value));
        }
    }

    public static void logEvent(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    public static void logEvent(String category, String action, String label, int value) {
        trackEventValue(category, action, label, value);
    }
}

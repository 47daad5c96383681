/*
 * Static-only helper that files every event under the "printerService" category of UsageTracker;
 * the private constructor keeps it from being instantiated.
 */
package com.hp.android.print;

/**
 * Reports what happens in the printing services (raster providers) to the usage tracker.
 */
public final class PrinterService {

    private PrinterService() {
    }

    /** Tracks the event with its detail, for instance a raster failure and its status. */
    public static void reportEvent(String event, String detail) {
        UsageTracker.trackEvent("printerService", event, detail);
    }
}

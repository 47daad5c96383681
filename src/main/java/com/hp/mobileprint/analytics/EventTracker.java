/*
 * Forwards job events to JobLogger unchanged, with the event value always 0.
 */
package com.hp.mobileprint.analytics;

/**
 * Job event tracking for the print service's tasks; events go through JobLogger.
 */
public final class EventTracker {
    private EventTracker() {
    }

    public static void trackEvent(String category, String action, String label) {
        JobLogger.trackEvent(category, action, label);
    }
}

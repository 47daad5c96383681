/*
 * Receiver of analytics calls; events carry a numeric value, which is 0 when the caller gives
 * none.
 */
package com.hp.android.print;

/**
 * Takes the page views and events that {@link UsageTracker} hands on.
 */
public interface TrackerListener {

	void trackPageView(String page);

	void trackEvent(String category, String action, String label, int value);
}

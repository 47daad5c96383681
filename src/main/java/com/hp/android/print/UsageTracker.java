/*
 * Keeps one static listener, which each register call replaces. Every tracking call goes through
 * trackScreen or trackEventWithValue, and those two check the listener for null. The shorter event
 * overloads fill a missing label with null and a missing value with 0, and trackError files its
 * details under the category "error".
 */
package com.hp.android.print;

/**
 * Hands the screens' page views, events and errors on to the registered {@link TrackerListener};
 * with none registered they are dropped.
 */
public final class UsageTracker {

	/**
	 * Static and unsynchronized; registering null turns tracking off.
	 */
	private static TrackerListener sListener;

	private UsageTracker() {
	}

	public static void register(TrackerListener listener) {
		sListener = listener;
	}

	public static void trackScreen(String screen) {
		if (sListener != null) {
			sListener.trackPageView(screen);
		}
	}

	public static void track(Class<?> screenClass) {
		// Screens are named by their simple class name, so classes with the same name in different
		// packages report as the same screen.
		trackScreen(screenClass.getSimpleName());
	}

	public static void trackActivity(Class<?> activityClass) {
		track(activityClass);
	}

	public static void trackEventWithValue(String category, String action, String label, int value) {
		if (sListener != null) {
			sListener.trackEvent(category, action, label, value);
		}
	}

	public static void trackEvent(String category, String action, String label, int value) {
		trackEventWithValue(category, action, label, value);
	}

	public static void trackEvent(String category, String action, String label) {
		trackEventWithValue(category, action, label, 0);
	}

	public static void trackEvent(String category, String action) {
		trackEventWithValue(category, action, null, 0);
	}

	public static void trackError(String error, String details) {
		trackEventWithValue("error", error, details, 0);
	}
}

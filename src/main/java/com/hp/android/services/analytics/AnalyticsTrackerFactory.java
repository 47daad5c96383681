/*
 * Picks the tracker subclass from the Intent's action, one of four AnalyticsAPI actions; the
 * caller then runs track() on the result.
 */
package com.hp.android.services.analytics;

import android.content.Intent;

public class AnalyticsTrackerFactory {

	public static AbstractActionTracker getTracker(Intent i) {
		String action = i.getAction();
		AbstractActionTracker tracker;
		if (action.equals(AnalyticsAPI.ACTION_TRACK_EVENT)) {
			tracker = new EventTracker(i);
		} else if (action.equals(AnalyticsAPI.ACTION_TRACK_PAGE)) {
			tracker = new PageTracker(i);
		} else if (action.equals(AnalyticsAPI.ACTION_TRACK_DIMENSIONS)) {
			tracker = new DimensionsTracker(i);
		} else if (action.equals(AnalyticsAPI.ACTION_TRACK_ORDER)) {
			tracker = new OrderTracker(i);
		} else {
			// Any other action is rejected with IllegalArgumentException.
			throw new IllegalArgumentException("This action is not available");	
		}
		return tracker;
	}
	
}

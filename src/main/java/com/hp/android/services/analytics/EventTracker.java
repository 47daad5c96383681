/*
 * Reports a user event whose category, action, label and value come from the request extras.
 */
package com.hp.android.services.analytics;

import android.content.Intent;

import com.google.analytics.tracking.android.MapBuilder;

public class EventTracker extends AbstractActionTracker {

	private final String action;
	private final String category;
	private final String label;
	private final Long value;
	
	public EventTracker(Intent intent) {
		super(intent);
		this.action = intent.getExtras().getString("action");
		this.category = intent.getExtras().getString("category");
		this.label = intent.getExtras().getString("label");
		// The value is stored as an int extra and widened to long; when absent it reads as 0.
		this.value = (long) intent.getExtras().getInt("value");
	}
	
	@Override
	public void send() {
		// Text fields pass through normalize, so spaces become underscores and null becomes
		// "null"; toString logs the raw ones.
		tracker.send(MapBuilder.createEvent(normalize(category),normalize(action),normalize(label),value).build());
	}

	@Override
	public String toString() {
		return "Logging event: " + action +" | " + category +" | " + label+" | " + value;
	}
}

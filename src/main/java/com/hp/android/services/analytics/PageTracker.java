/*
 * Reports a screen view for the page named in the request extras.
 */
package com.hp.android.services.analytics;

import android.content.Intent;

import com.google.analytics.tracking.android.MapBuilder;

public class PageTracker extends AbstractActionTracker {

	private final String page;
	
	public PageTracker(Intent intent) {
		super(intent);
		this.page = intent.getExtras().getString("page");
	}

	@Override
	public void send() {
		
		// The screen name is set on the tracker itself, so it stays there after this hit.
		tracker.set("&cd", page);
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public String toString() {
		return "Logging page: " + page;
	}
	
}

/*
 * Sends one custom dimension value, read from the request extras, attached to an app-view hit.
 */
package com.hp.android.services.analytics;

import android.content.Intent;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Map;

public class DimensionsTracker extends AbstractActionTracker {

	private final String value;
	private final String name;
	private final Integer index;
	private final Integer optScope;

	public DimensionsTracker(Intent intent) {
		super(intent);
		// getInt gives 0 when dimension_index or dimension_scope is absent.
		index = intent.getExtras().getInt("dimension_index");
		name = intent.getExtras().getString("dimension_name");
		value = intent.getExtras().getString("dimension_value");
		optScope = intent.getExtras().getInt("dimension_scope");
	}

	@Override
	public void send() {
		// Only index and value reach the hit; name and scope appear only in the log text from
		// toString().
		Map<String, String> hitParams = MapBuilder.createAppView()
				.set(Fields.customDimension(index), value).build();

		tracker.send(hitParams);
		
	}

	@Override
	public String toString() {
		return "Logging Dimension: " + index +" | " + name +" | " + value +" | " + optScope;
	}
	
	
}

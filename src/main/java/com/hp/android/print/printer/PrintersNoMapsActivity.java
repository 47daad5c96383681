/*
 * Service tab without maps: the tab hosts SearchServiceNoMapsActivity, and the search, map and
 * list buttons are hidden along with the map coachmark arrow.
 */
package com.hp.android.print.printer;

import android.content.Intent;
import android.view.View;

import com.hp.android.print.R;
import com.hp.eprint.utils.ActivityTracker;

public class PrintersNoMapsActivity extends PrintersActivity {

	@Override
	protected Intent getServiceIntent() {
		return new Intent(this, SearchServiceNoMapsActivity.class);
	}

	@Override
	protected void setupButtons() {
		searchButton.setVisibility(View.GONE);
		mapButton.setVisibility(View.GONE);
		listButton.setVisibility(View.GONE);
	}

	@Override
	protected void initTexts() {
		// Runs from initOverlay after the overlay views are bound, and replaces the
		// services-nearby hint text.
		servicesNearbyText.setText(R.string.cPrintServiceLocations);
	}

	@Override
	protected void updateCoachmarks() {
		viewMapArrow.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		ActivityTracker.onStop(this);
	}

}

/*
 * Map-capable service tab: the tab hosts ServiceTabActivityGroup, which switches between list and
 * map views, and the search button follows account activation.
 */
package com.hp.android.print.printer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hp.android.print.utils.LocationUtils;
import com.hp.eprint.utils.ActivityTracker;

public class PrintersMapsActivity extends PrintersActivity {
	
	@Override
	protected Intent getServiceIntent() {
		return new Intent(this, ServiceTabActivityGroup.class);
	}

	@Override
	protected void setupButtons() {
		updateSearchState();
	}

	@Override
	protected void updateCoachmarks() {
		searchText.setVisibility(View.VISIBLE);
		searchArrow.setVisibility(View.VISIBLE);

		// The hint names the view the user can switch to: map when the map button is visible, list
		// otherwise.
		if(mapButton.getVisibility() == View.VISIBLE){
			viewMapText.setVisibility(View.VISIBLE);
			viewListText.setVisibility(View.GONE);
		}
		else{
			viewMapText.setVisibility(View.GONE);
			viewListText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs setupButtons again after all base setup has finished, refreshing the search state.
		setupButtons();
	}
	
	@Override
	protected void onPause() {
		// Location updates stop whenever the screen pauses.
		LocationUtils.stopLocationUpdates();
		super.onPause();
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

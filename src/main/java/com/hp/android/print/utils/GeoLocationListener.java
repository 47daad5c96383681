/*
 * Location listener that keeps only the newest fix; getLocation returns null until the first one
 * arrives.
 */
package com.hp.android.print.utils;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last location one provider reported.
 */
public class GeoLocationListener implements LocationListener {

	private Location location;

	public Location getLocation() {
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	/**
	 * Status and provider changes are ignored, so the last location is kept even after its
	 * provider is disabled.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

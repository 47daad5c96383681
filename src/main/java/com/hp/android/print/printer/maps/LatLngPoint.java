package com.hp.android.print.printer.maps;

import com.google.android.maps.GeoPoint;

/**
 * GeoPoint simplified for the use of latitude, longitude decimal points.
 */
public class LatLngPoint extends GeoPoint {
	final static int E6 = 1000000;

	public LatLngPoint(double latitude, double longitude) {
		// The cast truncates toward zero: 47.1234567 gives 47123456 microdegrees.
		super((int) (latitude * E6), (int) (longitude * E6));
	}
}

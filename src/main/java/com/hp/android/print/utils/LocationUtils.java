/*
 * Passes the screens' location calls on to GeoLocationHelper, and keeps a pending-request flag in
 * a private shared preferences file so that it outlives the process.
 */
package com.hp.android.print.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

/**
 * The device location for the print-service screens, from {@link GeoLocationHelper}, and the
 * flag of a location request left for after sign-in.
 */
public final class LocationUtils {

	private static final String PREFS_NAME = "LocationUtils";
	private static final String REQUEST_PENDING_KEY = "locationRequestPending";

	private LocationUtils() {
	}

	public static void startLocationUpdates(Context context) {
		// Starts location updates through GeoLocationHelper.initialize; stopLocationUpdates ends
		// them through finish.
		GeoLocationHelper.initialize(context);
	}

	public static void stopLocationUpdates() {
		GeoLocationHelper.finish();
	}

	public static Location getLastKnownLocation() {
		return GeoLocationHelper.getLocation();
	}

	public static boolean isGeolocationSupported(Context context) {
		return GeoLocationHelper.supportsMaps(context);
	}

	public static boolean isLocationDisabled() {
		return GeoLocationHelper.isLocationDisabled();
	}

	public static void showLocationSettingsDialog(Activity activity) {
		GeoLocationHelper.showLocationDialog(activity, false);
	}

	public static boolean isRequestPending(Context context) {
		// Reads false when the flag was never written.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(REQUEST_PENDING_KEY, false);
	}

	public static void setRequestPending(Context context, boolean pending) {
		// apply writes the file in the background, but later reads in this process see the new
		// value at once.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(REQUEST_PENDING_KEY, pending).apply();
	}
}

/*
 * Builds the map item for one printer from a Bundle of extras. Title and snippet come from
 * top-level strings; location and icon come from a nested traits Bundle. The Bundle is kept so a
 * balloon tap can pass it on.
 */
package com.hp.android.print.printer.maps;

import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * OverlayItem that represents an individual printer on the map.
 */
public class ServiceOverlayItem extends OverlayItem {
	private final Bundle mBundle;

	public ServiceOverlayItem(Bundle bundle) {
		// Java needs super() as the first statement, so these values come from static helpers.
		super(getPoint(bundle), getTitle(bundle), getSnippet(bundle));
		mBundle = bundle;
	}
	
	public Bundle getBundle() {
		return mBundle;
	}

	private static GeoPoint getPoint(Bundle bundle) {
		Bundle serviceBundle = getBundleExtras(bundle);

		String latitude = serviceBundle.getString("SERVICE_LATITUDE");
		String longitude = serviceBundle.getString("SERVICE_LONGITUDE");
		// Coordinates are stored as decimal strings; for example, "47.5" parses to 47.5, and
		// LatLngPoint turns that into 47500000.
		return new LatLngPoint(Double.valueOf(latitude), Double.valueOf(longitude));
	}

	private static String getTitle(Bundle bundle) {
		return bundle.getString("org.ralvino.intent.extra.PRINTER_MODEL");
	}

	private static String getSnippet(Bundle bundle) {
		return bundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
	}

	private static Bundle getBundleExtras(Bundle bundle) {
		return bundle.getBundle("com.hpeprint.intent.extra.PRINTER_TRAITS");
	}
	
	/**
	 * The icon is read again from the traits Bundle on each call, and the result may be null.
	 */
	public String getIcon() {
		Bundle serviceBundle = getBundleExtras(mBundle);
		return serviceBundle.getString("SERVICE_ICON");
	}
}

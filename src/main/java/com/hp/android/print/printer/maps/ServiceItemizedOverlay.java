/*
 * Keeps the printer items for the map in a list and serves them to the balloon overlay by index.
 * After each change to the list, populate() must run so the overlay reads size() and createItem()
 * again.
 */
package com.hp.android.print.printer.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

import java.util.ArrayList;

/**
 * ItemizedOverlay that represents the complete list of printers on the map.
 */
public class ServiceItemizedOverlay extends BalloonItemizedOverlay<ServiceOverlayItem> {
	private final ArrayList<ServiceOverlayItem> mOverlays = new ArrayList<ServiceOverlayItem>();

	public ServiceItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom sets the marker's bounds so its bottom center sits on the item's
		// point.
		super(boundCenterBottom(defaultMarker), mapView);
	}
	
	public void addOverlay(ServiceOverlayItem overlay) {
	    mOverlays.add(overlay);
	    populate();
	}

	public void clear() {
		mOverlays.clear();
		hideAllBalloons();
		// Once the list is empty, any old focused index would point past its end, so it is reset
		// to -1 first.
		setLastFocusedIndex(-1);
		populate();
	}
	
	@Override
	protected ServiceOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}

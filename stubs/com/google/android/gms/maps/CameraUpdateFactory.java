// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of play-services-maps 17.0.0, built
// over the AAR's copy, which asks the Google Play services map engine for its camera updates: this
// one wraps the camera position itself in the library's CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Only newLatLngZoom exists of the library's factory methods.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(ObjectWrapper.wrap(CameraPosition.fromLatLngZoom(latLng, zoom)));
    }
}

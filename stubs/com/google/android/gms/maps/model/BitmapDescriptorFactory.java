// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of play-services-maps
// 17.0.0, built over the AAR's copy, which asks the Google Play services map engine for its icons:
// this one wraps the icon's resource id in the library's BitmapDescriptor (the stand-in map shows no
// icons).
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Only fromResource exists of the library's factory methods.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
    }
}

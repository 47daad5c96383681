// Stand-in for com.google.android.gms.maps.MapsInitializer of play-services-maps 17.0.0, built over
// the AAR's copy, which loads the factories of the Google Play services map engine. The stand-ins of
// CameraUpdateFactory and BitmapDescriptorFactory need no engine, so there is nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        // Always SUCCESS, whatever the device has.
        return ConnectionResult.SUCCESS;
    }
}

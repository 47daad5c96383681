/*
 * Holds one callback taking a LatLng; x decodes Binder code 1 into it.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

public interface w extends IInterface {
    void a(LatLng latLng);
}

/*
 * Holds one callback taking a Location; v forwards it across Binder.
 */
package com.google.android.gms.maps.a;

import android.location.Location;
import android.os.IInterface;

public interface u extends IInterface {
    void a(Location location);
}

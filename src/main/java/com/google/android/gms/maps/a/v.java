/*
 * Client-side proxy for u. c_2's stub builds it when a listener binder has no local u
 * implementation. a(Location) writes the location into a parcel and passes it to zzb with code 2.
 */
package com.google.android.gms.maps.a;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.mm;
import com.google.android.gms.internal.mo;

public final class v extends mm implements u {
    v(IBinder remote) {
        super(remote, "com.google.android.gms.maps.internal.IOnLocationChangeListener");
    }

    @Override
    public final void a(Location location) {
        Parcel parcel = zzax();
        // The Location must be written before the zzb call, because that parcel is what goes out.
        mo.a(parcel, location);
        zzb(2, parcel);
    }
}

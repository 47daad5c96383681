/*
 * Abstract Binder stub for w. Transaction code 1 reads a LatLng from the incoming parcel through
 * mo.a and passes it to a(LatLng). Codes that zza leaves unhandled and that are not 1 make
 * onTransact return false.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;
import com.google.android.gms.internal.mo;
import com.google.android.gms.maps.model.LatLng;

public abstract class x extends mn implements w {
    public x() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnMapClickListener");
    }

    @Override
    public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        if (!zza(transactionCode, data, reply, flags)) {
            switch (transactionCode) {
                case 1:
                    // LatLng.CREATOR is passed so the argument read from data comes back typed as
                    // a LatLng.
                    a(mo.a(data, LatLng.CREATOR));
                    reply.writeNoException();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }
}

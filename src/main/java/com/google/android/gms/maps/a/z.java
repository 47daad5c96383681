/*
 * Abstract Binder stub for y. Transaction code 1 reads nothing from the parcel, calls a() and
 * writes a no-exception reply. Any other code that zza does not handle makes onTransact return
 * false.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public abstract class z extends mn implements y {
    public z() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnMapLoadedCallback");
    }

    @Override
    public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        if (!zza(transactionCode, data, reply, flags)) {
            switch (transactionCode) {
                case 1:
                    a();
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

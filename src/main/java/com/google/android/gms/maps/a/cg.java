/*
 * Abstract Binder stub for cf. Transaction code 1 reads a single int from the incoming parcel and
 * passes it to a(int). Codes that zza leaves unhandled return false.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public abstract class cg extends mn implements cf {
    public cg() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnCameraMoveStartedListener");
    }

    @Override
    public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        if (!zza(transactionCode, data, reply, flags)) {
            switch (transactionCode) {
                case 1:
                    // The int is passed on unchecked, so any value the caller wrote reaches
                    // a(int).
                    a(data.readInt());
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

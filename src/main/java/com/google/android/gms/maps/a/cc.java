/*
 * Abstract Binder stub for cb. Transaction code 1 reads nothing from the parcel, calls a() and
 * replies with no exception. Codes that zza leaves unhandled and that are not 1 make onTransact
 * return false.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public abstract class cc extends mn implements cb {
    public cc() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnCameraMoveCanceledListener");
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

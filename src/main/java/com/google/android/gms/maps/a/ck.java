/*
 * Abstract Binder stub for cj. Transaction code 1 reads one strong binder, converts it with
 * model.a.k.a and calls a with the result. Other codes that zza leaves unhandled make onTransact
 * return false.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public abstract class ck extends mn implements cj {
    public ck() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnGroundOverlayClickListener");
    }

    @Override
    public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        if (!zza(transactionCode, data, reply, flags)) {
            switch (transactionCode) {
                case 1:
                    // A null binder reaches k.a unchanged, since nothing here checks for it.
                    a(com.google.android.gms.maps.model.a.k.a(data.readStrongBinder()));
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

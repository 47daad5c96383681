/*
 * Abstract Binder stub for ch. Transaction code 1 reads one strong binder, hands it to model.a.h.a
 * and passes the result to a. Other codes that zza does not handle return false.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public abstract class ci extends mn implements ch {
    public ci() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnCircleClickListener");
    }

    @Override
    public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        if (!zza(transactionCode, data, reply, flags)) {
            switch (transactionCode) {
                case 1:
                    // Only one binder is read. A null binder is handed to h.a as it is, since no
                    // null check happens here.
                    a(com.google.android.gms.maps.model.a.h.a(data.readStrongBinder()));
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

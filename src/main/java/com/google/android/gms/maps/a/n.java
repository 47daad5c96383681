/*
 * Abstract Binder stub for cl with two codes. Code 1 reads nothing and calls a(). Code 2 reads one
 * strong binder, converts it with model.a.n.a and calls a with the result. Other codes that zza
 * does not handle return false.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public abstract class n extends mn implements cl {
    public n() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnIndoorStateChangeListener");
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
                case 2:
                    // Code 2 needs exactly one binder in the parcel. A null binder goes to n.a
                    // unchanged.
                    a(com.google.android.gms.maps.model.a.n.a(data.readStrongBinder()));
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

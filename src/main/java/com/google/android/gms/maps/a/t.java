/*
 * Abstract Binder stub for s. Transaction code 1 reads one strong binder, converts it with
 * model.a.t.a and calls a with the result. Any other code that zza does not handle makes
 * onTransact return false.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public abstract class t extends mn implements s {
    public t() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnInfoWindowLongClickListener");
    }

    @Override
    public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        if (!zza(transactionCode, data, reply, flags)) {
            switch (transactionCode) {
                case 1:
                    // A null binder reaches t.a unchanged, since nothing here checks for it.
                    a(com.google.android.gms.maps.model.a.t.a(data.readStrongBinder()));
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

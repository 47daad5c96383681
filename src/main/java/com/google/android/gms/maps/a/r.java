package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public abstract class r extends mn implements q {
    public r() {
        attachInterface(this, "com.google.android.gms.maps.internal.IOnInfoWindowCloseListener");
    }

    @Override
    public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        if (!zza(transactionCode, data, reply, flags)) {
            switch (transactionCode) {
                case 1:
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

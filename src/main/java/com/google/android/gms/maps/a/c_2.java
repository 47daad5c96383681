/*
 * Declares a two-method interface carried over Binder, plus an abstract stub that turns incoming
 * transactions into calls on it. Transaction code 1 reads a listener binder from the parcel and
 * passes it to a(u). Code 2 calls a() with no arguments. Subclasses supply both methods; the stub
 * only decodes and dispatches.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;

public interface c_2 extends IInterface {
    void a(u listener);

    void a();

    abstract class a_2 extends mn implements c_2 {
        public a_2() {
            // The descriptor ties this object to the interface name. queryLocalInterface with the
            // same string then returns this object within one process.
            attachInterface(this, "com.google.android.gms.maps.internal.ILocationSourceDelegate");
        }

        @Override
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            // When zza reports the code as handled, the switch is skipped and true is returned.
            if (!zza(transactionCode, data, reply, flags)) {
                switch (transactionCode) {
                    case 1: {
                        IBinder binder = data.readStrongBinder();
                        u listener;
                        // A null binder becomes a null listener rather than being wrapped.
                        if (binder == null) {
                            listener = null;
                        } else {
                            // Use the in-process implementation when there is one, otherwise a proxy
                            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnLocationChangeListener");
                            listener = localInterface instanceof u ? (u) localInterface : new v(binder);
                        }
                        a(listener);
                        // The reply is written only after a(listener) returns, so an exception
                        // from it leaves onTransact before any success reply is written.
                        reply.writeNoException();
                        break;
                    }
                    case 2:
                        a();
                        reply.writeNoException();
                        break;
                    default:
                        // Returning false tells the Binder caller that this code is unknown.
                        handled = false;
                        break;
                }
            }
            return handled;
        }
    }
}

/*
 * Like d but without the inflating and options methods; f() returns a wrapped object. Only a(),
 * b(Bundle) and f() declare RemoteException.
 */
package com.google.android.gms.maps.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface e extends IInterface {
    b_2 a() throws RemoteException;

    void a(Bundle bundle);

    void a(ac mapReadyCallback);

    void b();

    void b(Bundle bundle) throws RemoteException;

    void c();

    void c(Bundle bundle);

    void d();

    void e();

    com.google.android.gms.d.a_2 f() throws RemoteException;

    void g();

    void h();

    void i();
}

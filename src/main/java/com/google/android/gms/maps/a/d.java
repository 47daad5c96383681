/*
 * Declares calls carried over Binder. One takes wrapped inflater and parent objects plus a Bundle
 * and returns a wrapped object. Others take a GoogleMapOptions with a wrapped activity, get a b_2,
 * register an ac callback, or pass Bundles. Only the inflating a(...), a(), b(Bundle) and g()
 * declare RemoteException.
 */
package com.google.android.gms.maps.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

public interface d extends IInterface {
    com.google.android.gms.d.a_2 a(com.google.android.gms.d.a_2 layoutInflater, com.google.android.gms.d.a_2 viewGroup, Bundle savedInstanceState)
            throws RemoteException;

    b_2 a() throws RemoteException;

    void a(Bundle bundle);

    void a(com.google.android.gms.d.a_2 activity, GoogleMapOptions googleMapOptions, Bundle savedInstanceState);

    void a(ac mapReadyCallback);

    void b();

    void b(Bundle bundle) throws RemoteException;

    void c();

    void c(Bundle bundle);

    void d();

    void e();

    void f();

    boolean g() throws RemoteException;

    void h();

    void i();

    void j();
}

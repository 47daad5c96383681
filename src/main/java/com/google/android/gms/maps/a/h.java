/*
 * Mirrors d for panoramas: the inflating call, creation from StreetViewPanoramaOptions, a()
 * returning g, a bd ready callback, and Bundle-taking calls. Only the inflating a(...), a(),
 * b(Bundle) and g() declare RemoteException.
 */
package com.google.android.gms.maps.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.StreetViewPanoramaOptions;

public interface h extends IInterface {
    com.google.android.gms.d.a_2 a(com.google.android.gms.d.a_2 layoutInflater, com.google.android.gms.d.a_2 viewGroup, Bundle savedInstanceState)
            throws RemoteException;

    g a() throws RemoteException;

    void a(Bundle bundle);

    void a(com.google.android.gms.d.a_2 activity, StreetViewPanoramaOptions streetViewPanoramaOptions, Bundle savedInstanceState);

    void a(bd streetViewPanoramaReadyCallback);

    void b();

    void b(Bundle bundle) throws RemoteException;

    void c();

    void d();

    void e();

    void f();

    boolean g() throws RemoteException;
}

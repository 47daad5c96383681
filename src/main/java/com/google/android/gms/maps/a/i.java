/*
 * Panorama counterpart of e: a() returns g, and f() returns a wrapped object. Only a(), b(Bundle)
 * and f() declare RemoteException.
 */
package com.google.android.gms.maps.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface i extends IInterface {
    g a() throws RemoteException;

    void a(Bundle bundle);

    void a(bd streetViewPanoramaReadyCallback);

    void b();

    void b(Bundle bundle) throws RemoteException;

    void c();

    void d();

    void e();

    com.google.android.gms.d.a_2 f() throws RemoteException;
}

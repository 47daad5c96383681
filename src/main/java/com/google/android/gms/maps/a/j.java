/*
 * Ten boolean setters, a to j, and nine boolean getters, a to i. j(boolean) has no matching
 * getter. Each getter declares RemoteException; no setter does.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface j extends IInterface {
    void a(boolean enabled);

    boolean a() throws RemoteException;

    void b(boolean enabled);

    boolean b() throws RemoteException;

    void c(boolean enabled);

    boolean c() throws RemoteException;

    void d(boolean enabled);

    boolean d() throws RemoteException;

    void e(boolean enabled);

    boolean e() throws RemoteException;

    void f(boolean enabled);

    boolean f() throws RemoteException;

    void g(boolean enabled);

    boolean g() throws RemoteException;

    void h(boolean enabled);

    boolean h() throws RemoteException;

    void i(boolean enabled);

    boolean i() throws RemoteException;

    void j(boolean enabled);
}

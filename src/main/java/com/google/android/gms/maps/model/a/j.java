/*
 * Declares remote calls for an object with a LatLng, LatLngBounds, several float values, two
 * flags, an int, a String and com.google.android.gms.d.a_2 handles, plus a comparison with another
 * j. The getters and the comparison declare RemoteException, while the void setters do not. One
 * setter takes a pair of floats.
 */
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public abstract interface j extends IInterface
{
  public abstract void a();

  public abstract void a(float value);

  /**
   * This is the only method that takes two values.
   */
  public abstract void a(float first, float second);

  public abstract void a(com.google.android.gms.d.a_2 remoteObject);

  public abstract void a(LatLng latLng);

  public abstract void a(LatLngBounds bounds);

  public abstract void a(boolean flag);

  public abstract boolean a(j other)
    throws RemoteException;

  public abstract String b()
    throws RemoteException;

  public abstract void b(float value);

  /**
   * This is a second setter for a com.google.android.gms.d.a_2 handle next to a(...), while m() is
   * the only getter of that type.
   */
  public abstract void b(com.google.android.gms.d.a_2 remoteObject);

  public abstract void b(boolean flag);

  public abstract LatLng c()
    throws RemoteException;

  public abstract void c(float value);

  public abstract float d()
    throws RemoteException;

  public abstract void d(float value);

  public abstract float e()
    throws RemoteException;

  /**
   * This returns LatLngBounds, the counterpart of a(LatLngBounds); c() returns a single LatLng.
   */
  public abstract LatLngBounds f()
    throws RemoteException;

  public abstract float g()
    throws RemoteException;

  public abstract float h()
    throws RemoteException;

  public abstract boolean i()
    throws RemoteException;

  public abstract float j()
    throws RemoteException;

  public abstract int k()
    throws RemoteException;

  public abstract boolean l()
    throws RemoteException;

  public abstract com.google.android.gms.d.a_2 m()
    throws RemoteException;
}

/*
 * Declares remote calls with getters for a LatLng, a double, floats, ints, flags, a String, a
 * PatternItem list and a com.google.android.gms.d.a_2 handle. There is also a comparison with
 * another g, and void methods, one with no argument and the rest taking one value of these kinds.
 * Only the getters and the comparison declare RemoteException.
 */
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

public abstract interface g extends IInterface
{
  /**
   * The comparison crosses the binder, so it can fail with RemoteException.
   */
  public abstract boolean a(g other)
    throws RemoteException;

  public abstract LatLng c()
    throws RemoteException;

  public abstract int g()
    throws RemoteException;

  public abstract int j()
    throws RemoteException;

  public abstract String b()
    throws RemoteException;

  public abstract double d()
    throws RemoteException;

  public abstract int f()
    throws RemoteException;

  public abstract List<PatternItem> l()
    throws RemoteException;

  public abstract float e()
    throws RemoteException;

  public abstract com.google.android.gms.d.a_2 m()
    throws RemoteException;

  public abstract float h()
    throws RemoteException;

  public abstract boolean k()
    throws RemoteException;

  public abstract boolean i()
    throws RemoteException;

  /**
   * This is the one void call that takes no argument.
   */
  public abstract void a();

  public abstract void a(LatLng latLng);

  public abstract void b(boolean flag);

  public abstract void b(int value);

  public abstract void a(double value);

  public abstract void a(int value);

  public abstract void a(List<PatternItem> pattern);

  public abstract void a(float value);

  public abstract void a(com.google.android.gms.d.a_2 remoteObject);

  public abstract void a(boolean flag);

  public abstract void b(float value);
}

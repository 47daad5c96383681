/*
 * Declares seven remote calls, each returning a com.google.android.gms.d.a_2 handle. They are
 * built from no argument, a float, an int, a Bitmap, or one of three String variants, and every
 * call may throw RemoteException.
 */
package com.google.android.gms.maps.model.a;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

public abstract interface b_2 extends IInterface
{
  public abstract com.google.android.gms.d.a_2 a()
    throws RemoteException;

  public abstract com.google.android.gms.d.a_2 a(float value)
    throws RemoteException;

  public abstract com.google.android.gms.d.a_2 a(String value)
    throws RemoteException;

  public abstract com.google.android.gms.d.a_2 a(Bitmap bitmap)
    throws RemoteException;

  public abstract com.google.android.gms.d.a_2 b(String value)
    throws RemoteException;

  public abstract com.google.android.gms.d.a_2 c(String value)
    throws RemoteException;

  public abstract com.google.android.gms.d.a_2 a(int value)
    throws RemoteException;
}

/*
 * Converts an IBinder into a g for the ICircleDelegate descriptor and never serves incoming
 * transactions.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.mn;

public abstract class h extends mn
  implements g
{
  /**
   * A null binder gives null, and a same-process g is returned directly. Any other binder is
   * wrapped in a new i proxy.
   */
  public static g a(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ICircleDelegate");
    if ((localInterface instanceof g))
      return (g)localInterface;
    return new i(binder);
  }

  // Incoming calls are not served by this side.
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	  {
	    throw new NoSuchMethodError();
	  }
}

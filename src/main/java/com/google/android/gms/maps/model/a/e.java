/*
 * Converts an IBinder into a b_2 for the IBitmapDescriptorFactoryDelegate descriptor and never
 * serves incoming transactions.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.mn;

public abstract class e extends mn
  implements b_2
{
  /**
   * A null binder gives null, and a same-process b_2 is returned directly. Any other binder is
   * wrapped in a new f proxy that marshals each call.
   */
  public static b_2 a(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    if ((localInterface instanceof b_2))
      return (b_2)localInterface;
    return new f(binder);
  }

  // Incoming calls are not served by this side.
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
	  throw new NoSuchMethodError();
  }
}

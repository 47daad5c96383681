/*
 * Converts an IBinder into a z for the ITileOverlayDelegate descriptor; incoming transactions are
 * refused.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.mn;

public abstract class aa extends mn
  implements z
{
  /**
   * A null binder gives null, and a same-process z is returned directly. Any other binder is
   * wrapped in a new ab proxy, which marshals every call.
   */
  public static z a(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileOverlayDelegate");
    if ((localInterface instanceof z))
      return (z)localInterface;
    return new ab(binder);
  }

  // Incoming calls are not served by this side.
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
  {
    throw new NoSuchMethodError();
  }
}

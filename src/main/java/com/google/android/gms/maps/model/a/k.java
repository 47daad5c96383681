/*
 * Converts an IBinder into a j for the IGroundOverlayDelegate descriptor and never serves incoming
 * transactions.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.mn;

public abstract class k extends mn
  implements j
{
  /**
   * A null binder gives null, and a same-process j is returned directly. Any other binder is
   * wrapped in a new l.
   */
  public static j a(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
    if ((localInterface instanceof j))
      return (j)localInterface;
    return new l(binder);
  }

  // Incoming calls are not served by this side.
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
  {
    // Every transaction code ends in NoSuchMethodError, so none returns false.
    throw new NoSuchMethodError();
  }
}

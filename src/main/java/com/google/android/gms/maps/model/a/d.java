/*
 * Client proxy for the tile provider: a(x, y, zoom) writes the three ints in that order as
 * transaction 1 and reads the Tile out of the reply.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mm;
import com.google.android.gms.internal.mo;
import com.google.android.gms.maps.model.Tile;

public final class d extends mm
  implements ac
{
  d(IBinder binder)
  {
    super(binder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
  }

  @Override
  public final Tile a(int x, int y, int zoom)
    throws RemoteException
  {
    Parcel data = zzax();
    data.writeInt(x);
    data.writeInt(y);
    data.writeInt(zoom);
    Parcel reply = zza(1, data);
    // The Tile is rebuilt with Tile.CREATOR before the reply is recycled.
    Tile tile = mo.a(reply, Tile.CREATOR);
    reply.recycle();
    return tile;
  }
}

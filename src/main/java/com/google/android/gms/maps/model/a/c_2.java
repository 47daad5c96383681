/*
 * Serving-side base for the tile provider delegate: a subclass supplies a(x, y, zoom), and this
 * class turns incoming transaction 1 into that call and writes the Tile back. The static
 * a(IBinder) works the other way, giving callers an ac for a binder.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;
import com.google.android.gms.internal.mo;
import com.google.android.gms.maps.model.Tile;

public abstract class c_2 extends mn
  implements ac
{
  public c_2()
  {
    // Registers this object under the descriptor so that queryLocalInterface on its own binder
    // returns it in the same process.
    attachInterface(this, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
  }

  public static ac a(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    if ((localInterface instanceof ac))
      return (ac)localInterface;
    return new d(binder);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean handled = true;
    // zza is consulted first. Only when it returns false is code 1 checked, and any other code
    // returns false.
    if (!zza(code, data, reply, flags))
    {
      if (code == 1)
      {
        // The ints are read in the order that d writes them, x then y then zoom; changing one side
        // alone would swap the coordinates.
        Tile tile = a(data.readInt(), data.readInt(), data.readInt());
        // The no-exception header is written before the Tile, so the reader sees success first.
        reply.writeNoException();
        mo.b(reply, tile);
      }
      else
      {
        handled = false;
      }
    }
    return handled;
  }
}

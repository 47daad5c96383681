/*
 * Client proxy for the tile overlay delegate: each z method takes a request parcel from zzax,
 * writes at most one argument, and sends it under a fixed code from 1 to 13. Getters use zza and
 * read one value from its reply before recycling it, while void calls go through zzb and read no
 * reply. The codes are the only link to the serving side, so each one must match that side's
 * numbering.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mm;
import com.google.android.gms.internal.mo;

public final class ab extends mm
  implements z
{
  ab(IBinder binder)
  {
    super(binder, "com.google.android.gms.maps.model.internal.ITileOverlayDelegate");
  }

  @Override
  public final void b()
  {
    zzb(2, zzax());
  }

  /**
   * Code 8 carries the other delegate and reads back a single boolean.
   */
  @Override
  public final boolean a(z other)
    throws RemoteException
  {
    Parcel data = zzax();
    mo.a(data, other);
    Parcel reply = zza(8, data);
    boolean result = mo.a(reply);
    // The reply is recycled only after its value has been read, because a recycled parcel may be
    // reused.
    reply.recycle();
    return result;
  }

  @Override
  public final String c()
    throws RemoteException
  {
    Parcel reply = zza(3, zzax());
    String str = reply.readString();
    reply.recycle();
    return str;
  }

  /**
   * Code 9 reads an int, whereas d() and h() read floats under codes 5 and 13.
   */
  @Override
  public final int f()
    throws RemoteException
  {
    Parcel reply = zza(9, zzax());
    int value = reply.readInt();
    reply.recycle();
    return value;
  }

  @Override
  public final float h()
    throws RemoteException
  {
    Parcel reply = zza(13, zzax());
    float value = reply.readFloat();
    reply.recycle();
    return value;
  }

  @Override
  public final float d()
    throws RemoteException
  {
    Parcel reply = zza(5, zzax());
    float value = reply.readFloat();
    reply.recycle();
    return value;
  }

  @Override
  public final boolean g()
    throws RemoteException
  {
    Parcel reply = zza(11, zzax());
    boolean result = mo.a(reply);
    reply.recycle();
    return result;
  }

  @Override
  public final boolean e()
    throws RemoteException
  {
    Parcel reply = zza(7, zzax());
    boolean result = mo.a(reply);
    reply.recycle();
    return result;
  }

  @Override
  public final void a()
  {
    zzb(1, zzax());
  }

  @Override
  public final void b(boolean flag)
  {
    Parcel data = zzax();
    mo.a(data, flag);
    zzb(10, data);
  }

  /**
   * The float goes out under code 12; a(float) uses code 4, so swapping these codes would set the
   * wrong remote value.
   */
  @Override
  public final void b(float value)
  {
    Parcel data = zzax();
    data.writeFloat(value);
    zzb(12, data);
  }

  @Override
  public final void a(boolean flag)
  {
    Parcel data = zzax();
    mo.a(data, flag);
    zzb(6, data);
  }

  @Override
  public final void a(float value)
  {
    Parcel data = zzax();
    data.writeFloat(value);
    zzb(4, data);
  }
}

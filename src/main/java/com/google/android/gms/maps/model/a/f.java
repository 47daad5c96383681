/*
 * Client proxy for the bitmap descriptor factory delegate. Each method writes at most one argument
 * and sends it under its own code: 1 for the int, 2, 3 and 7 for the three String variants, 4 with
 * no argument, 5 for the float and 6 for the Bitmap. It then turns the strong binder in the reply
 * into a com.google.android.gms.d.a_2 through a_3.a and recycles the reply.
 */
package com.google.android.gms.maps.model.a;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mm;
import com.google.android.gms.internal.mo;

public final class f extends mm
  implements b_2
{
  f(IBinder binder)
  {
    super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
  }

  @Override
  public final com.google.android.gms.d.a_2 a()
    throws RemoteException
  {
    Parcel reply = zza(4, zzax());
    // The strong binder must be read before recycle, because the reply parcel is not valid
    // afterwards.
    com.google.android.gms.d.a_2 result = com.google.android.gms.d.a_2.a_3.a(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

  @Override
  public final com.google.android.gms.d.a_2 a(float value)
    throws RemoteException
  {
    Parcel data = zzax();
    data.writeFloat(value);
    Parcel reply = zza(5, data);
    com.google.android.gms.d.a_2 result = com.google.android.gms.d.a_2.a_3.a(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

  @Override
  public final com.google.android.gms.d.a_2 a(String value)
    throws RemoteException
  {
    Parcel data = zzax();
    data.writeString(value);
    // a(String), b(String) and c(String) differ only in their codes 2, 3 and 7, so swapping a code
    // would call a different remote method with no type error.
    Parcel reply = zza(2, data);
    com.google.android.gms.d.a_2 result = com.google.android.gms.d.a_2.a_3.a(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

  @Override
  public final com.google.android.gms.d.a_2 a(Bitmap bitmap)
    throws RemoteException
  {
    Parcel data = zzax();
    // The Bitmap is written through mo.a, unlike the float, int and String arguments, which use
    // direct Parcel writes.
    mo.a(data, bitmap);
    Parcel reply = zza(6, data);
    com.google.android.gms.d.a_2 result = com.google.android.gms.d.a_2.a_3.a(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

  @Override
  public final com.google.android.gms.d.a_2 b(String value)
    throws RemoteException
  {
    Parcel data = zzax();
    data.writeString(value);
    Parcel reply = zza(3, data);
    com.google.android.gms.d.a_2 result = com.google.android.gms.d.a_2.a_3.a(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

  @Override
  public final com.google.android.gms.d.a_2 c(String value)
    throws RemoteException
  {
    Parcel data = zzax();
    data.writeString(value);
    Parcel reply = zza(7, data);
    com.google.android.gms.d.a_2 result = com.google.android.gms.d.a_2.a_3.a(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

  @Override
  public final com.google.android.gms.d.a_2 a(int value)
    throws RemoteException
  {
    Parcel data = zzax();
    data.writeInt(value);
    // The int variant uses code 1, the lowest code in this proxy.
    Parcel reply = zza(1, data);
    com.google.android.gms.d.a_2 result = com.google.android.gms.d.a_2.a_3.a(reply.readStrongBinder());
    reply.recycle();
    return result;
  }
}

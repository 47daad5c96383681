/*
 * Client proxy for the circle delegate: every g method takes a request from zzax, writes at most
 * one argument, and sends it under a fixed code from 1 to 24. Getters use zza and read exactly one
 * value of their declared type from the reply, then recycle it before returning, while void calls
 * go through zzb. Most setters sit one code below the getter of the same kind. For example,
 * a(double) sends 5 and d() reads a double under 6, and a(float) sends 7 and e() reads under 8.
 * The codes are the only link to the serving side and must match its numbering.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mm;
import com.google.android.gms.internal.mo;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;
import java.util.List;

public final class i extends mm
  implements g
{
  i(IBinder binder)
  {
    super(binder, "com.google.android.gms.maps.model.internal.ICircleDelegate");
  }

  @Override
  public final boolean a(g other)
    throws RemoteException
  {
    Parcel data = zzax();
    // Code 17 sends the other delegate and reads back one boolean.
    mo.a(data, other);
    Parcel reply = zza(17, data);
    boolean result = mo.a(reply);
    reply.recycle();
    return result;
  }

  @Override
  public final LatLng c()
    throws RemoteException
  {
    Parcel reply = zza(4, zzax());
    // The LatLng is rebuilt with LatLng.CREATOR; it pairs with a(LatLng), which writes under code
    // 3.
    LatLng latLng = mo.a(reply, LatLng.CREATOR);
    reply.recycle();
    return latLng;
  }

  @Override
  public final int g()
    throws RemoteException
  {
    Parcel reply = zza(12, zzax());
    int value = reply.readInt();
    reply.recycle();
    return value;
  }

  @Override
  public final int j()
    throws RemoteException
  {
    // Code 18 reads an int that no setter in this proxy writes.
    Parcel reply = zza(18, zzax());
    int value = reply.readInt();
    reply.recycle();
    return value;
  }

  @Override
  public final String b()
    throws RemoteException
  {
    Parcel reply = zza(2, zzax());
    String str = reply.readString();
    reply.recycle();
    return str;
  }

  @Override
  public final double d()
    throws RemoteException
  {
    Parcel reply = zza(6, zzax());
    // readDouble pairs with writeDouble in a(double), so full double precision survives the round
    // trip, unlike the float getters.
    double value = reply.readDouble();
    reply.recycle();
    return value;
  }

  @Override
  public final int f()
    throws RemoteException
  {
    Parcel reply = zza(10, zzax());
    int value = reply.readInt();
    reply.recycle();
    return value;
  }

  @Override
  public final List<PatternItem> l()
    throws RemoteException
  {
    Parcel reply = zza(22, zzax());
    // createTypedArrayList builds a new ArrayList from the reply with PatternItem.CREATOR, and it
    // returns null when the list was written as null.
    ArrayList<PatternItem> pattern = reply.createTypedArrayList(PatternItem.CREATOR);
    reply.recycle();
    return pattern;
  }

  @Override
  public final float e()
    throws RemoteException
  {
    Parcel reply = zza(8, zzax());
    float value = reply.readFloat();
    reply.recycle();
    return value;
  }

  @Override
  public final com.google.android.gms.d.a_2 m()
    throws RemoteException
  {
    Parcel data = zzax();
    Parcel reply = zza(24, data);
    // The strong binder is read before recycle and turned into a handle by a_3.a; the setter for
    // this handle is code 23.
    com.google.android.gms.d.a_2 result = com.google.android.gms.d.a_2.a_3.a(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

  @Override
  public final float h()
    throws RemoteException
  {
    Parcel reply = zza(14, zzax());
    float value = reply.readFloat();
    reply.recycle();
    return value;
  }

  @Override
  public final boolean k()
    throws RemoteException
  {
    Parcel data = zzax();
    Parcel reply = zza(20, data);
    boolean result = mo.a(reply);
    reply.recycle();
    return result;
  }

  @Override
  public final boolean i()
    throws RemoteException
  {
    Parcel reply = zza(16, zzax());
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
  public final void a(LatLng latLng)
  {
    Parcel data = zzax();
    mo.a(data, latLng);
    zzb(3, data);
  }

  @Override
  public final void b(boolean flag)
  {
    Parcel data = zzax();
    mo.a(data, flag);
    zzb(19, data);
  }

  @Override
  public final void b(int value)
  {
    Parcel data = zzax();
    data.writeInt(value);
    zzb(11, data);
  }

  @Override
  public final void a(double value)
  {
    Parcel data = zzax();
    data.writeDouble(value);
    zzb(5, data);
  }

  @Override
  public final void a(int value)
  {
    Parcel data = zzax();
    data.writeInt(value);
    zzb(9, data);
  }

  @Override
  public final void a(List<PatternItem> pattern)
  {
    Parcel data = zzax();
    // writeTypedList writes a length of -1 for a null list, which l() later reads back as null.
    data.writeTypedList(pattern);
    zzb(21, data);
  }

  @Override
  public final void a(float value)
  {
    Parcel data = zzax();
    data.writeFloat(value);
    zzb(7, data);
  }

  @Override
  public final void a(com.google.android.gms.d.a_2 remoteObject)
  {
    Parcel data = zzax();
    // The handle goes through mo.a rather than a direct Parcel write.
    mo.a(data, remoteObject);
    zzb(23, data);
  }

  @Override
  public final void a(boolean flag)
  {
    Parcel data = zzax();
    mo.a(data, flag);
    // Flags use codes 15 and 19, and their getters i() and k() read under 16 and 20.
    zzb(15, data);
  }

  @Override
  public final void b(float value)
  {
    Parcel data = zzax();
    data.writeFloat(value);
    zzb(13, data);
  }
}

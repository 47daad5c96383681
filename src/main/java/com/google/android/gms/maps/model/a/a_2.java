/*
 * Declares the remote calls for the delegate that the nested class looks up under the
 * IPolylineDelegate descriptor. These calls are setters that take a float, an int, a flag, a Cap,
 * a LatLng list, a PatternItem list or a com.google.android.gms.d.a_2 handle, the matching
 * getters, and a comparison with another a_2. Only the getters and that comparison declare
 * RemoteException; the void setters declare none. The nested a_3 turns an IBinder into this
 * interface.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.mn;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

public interface a_2 extends IInterface {
  void a();

  void a(float value);

  void a(int value);

  void a(com.google.android.gms.d.a_2 remoteObject);

  void a(Cap cap);

  void a(List<LatLng> points);

  void a(boolean flag);

  /**
   * The comparison declares RemoteException because it can fail across the binder, unlike the void
   * setters.
   */
  boolean a(a_2 other) throws RemoteException;

  String b() throws RemoteException;

  void b(float value);

  void b(int value);

  void b(Cap cap);

  void b(List<PatternItem> pattern);

  void b(boolean flag);

  List<LatLng> c() throws RemoteException;

  void c(boolean flag);

  float d() throws RemoteException;

  int e() throws RemoteException;

  float f() throws RemoteException;

  boolean g() throws RemoteException;

  boolean h() throws RemoteException;

  int i() throws RemoteException;

  boolean j() throws RemoteException;

  Cap k() throws RemoteException;

  Cap l() throws RemoteException;

  int m() throws RemoteException;

  List<PatternItem> n() throws RemoteException;

  com.google.android.gms.d.a_2 o() throws RemoteException;

  public static abstract class a_3 extends mn implements a_2 {
    /**
     * A null binder gives null. A same-process object implementing a_2 is returned as is, so its
     * calls skip parcel marshalling. Any other binder is wrapped in a new y.
     */
    public static a_2 a(IBinder binder) {
      if (binder == null) return null;
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
      if ((localInterface instanceof a_2)) return (a_2)localInterface;
      return new y(binder);
    }

    // Incoming calls are not served by this side.
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    	// Every transaction code, including unknown ones, ends in NoSuchMethodError instead of a
    	// false return.
    	throw new NoSuchMethodError();
    }
  }
}

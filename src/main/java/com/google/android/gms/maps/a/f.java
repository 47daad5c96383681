/*
 * Maps a LatLng to a wrapped object and a wrapped object back to a LatLng, and returns a
 * VisibleRegion. All three methods declare RemoteException.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public interface f extends IInterface {
    com.google.android.gms.d.a_2 a(LatLng latLng) throws RemoteException;

    LatLng a(com.google.android.gms.d.a_2 objectWrapper) throws RemoteException;

    VisibleRegion a() throws RemoteException;
}

/*
 * Declares the panorama calls. They convert an orientation to and from a wrapped object and set
 * four listener types (av, ax, az, bb). They move by LatLng, by LatLng with an int radius, or by
 * String id. One sets a camera with a long duration. Four boolean setters pair with getters a() to
 * d(), and e() and f() return camera and location. Every method that returns a value declares
 * RemoteException; no void method does.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public interface g extends IInterface {
    com.google.android.gms.d.a_2 a(StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException;

    StreetViewPanoramaOrientation a(com.google.android.gms.d.a_2 objectWrapper) throws RemoteException;

    void a(av listener);

    void a(ax listener);

    void a(az listener);

    void a(bb listener);

    void a(LatLng latLng);

    void a(LatLng latLng, int radius);

    void a(StreetViewPanoramaCamera streetViewPanoramaCamera, long duration);

    void a(String panoramaId);

    void a(boolean enabled);

    boolean a() throws RemoteException;

    void b(boolean enabled);

    boolean b() throws RemoteException;

    void c(boolean enabled);

    boolean c() throws RemoteException;

    void d(boolean enabled);

    boolean d() throws RemoteException;

    StreetViewPanoramaCamera e() throws RemoteException;

    StreetViewPanoramaLocation f() throws RemoteException;
}

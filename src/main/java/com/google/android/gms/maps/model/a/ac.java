/*
 * Declares a single remote call that returns a Tile for the given x, y and zoom ints.
 */
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public abstract interface ac extends IInterface
{
  public abstract Tile a(int x, int y, int zoom)
    throws RemoteException;
}

/*
 * Holds one callback taking an int, which cg reads from Binder code 1.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface cf extends IInterface {
    void a(int value);
}

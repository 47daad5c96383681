/*
 * Has two callbacks, a() and a(model.a.m), which n maps to Binder codes 1 and 2.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface cl extends IInterface {
    void a();

    void a(com.google.android.gms.maps.model.a.m indoorLevelDelegate);
}

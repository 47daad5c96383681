/*
 * Holds one callback taking a model.a.g object; ci decodes Binder code 1 into it.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface ch extends IInterface {
    void a(com.google.android.gms.maps.model.a.g circleDelegate);
}

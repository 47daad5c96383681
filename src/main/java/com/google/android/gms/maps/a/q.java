/*
 * Holds one callback taking a model.a.s object; r decodes Binder code 1 into it.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface q extends IInterface {
    void a(com.google.android.gms.maps.model.a.s infoWindowDelegate);
}

/*
 * Holds one callback taking a model.a.j object; ck decodes Binder code 1 into it.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface cj extends IInterface {
    void a(com.google.android.gms.maps.model.a.j groundOverlayDelegate);
}

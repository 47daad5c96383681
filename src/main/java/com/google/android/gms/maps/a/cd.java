/*
 * Holds one argument-free callback; ce turns Binder code 1 into a().
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface cd extends IInterface {
    void a();
}

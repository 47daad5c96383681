/*
 * Holds one argument-free callback; z turns Binder code 1 into a().
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface y extends IInterface {
    void a();
}

/*
 * Holds one argument-free callback; cc turns Binder code 1 into a().
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface cb extends IInterface {
    void a();
}

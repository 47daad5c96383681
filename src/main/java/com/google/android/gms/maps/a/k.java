/*
 * Extends d.b_2 with one method that receives a maps.g object.
 */
package com.google.android.gms.maps.a;

public interface k extends com.google.android.gms.d.b_2 {
    void a(com.google.android.gms.maps.g mapObject);
}

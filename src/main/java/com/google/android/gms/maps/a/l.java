/*
 * Extends d.b_2 with one method that receives a maps.h object.
 */
package com.google.android.gms.maps.a;

public interface l extends com.google.android.gms.d.b_2 {
    void a(com.google.android.gms.maps.h mapState);
}

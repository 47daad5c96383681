/*
 * Declares an empty final class that has no fields or methods.
 */
package com.google.android.gms.maps.b;

public final class a_2 {
}

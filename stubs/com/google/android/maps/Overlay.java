// Stand-in for com.google.android.maps.Overlay of the old Google Maps add-on library, which no registry serves.
package com.google.android.maps;

/** Something drawn over a MapView. */
public abstract class Overlay {
}

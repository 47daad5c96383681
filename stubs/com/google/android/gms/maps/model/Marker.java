// Stand-in for com.google.android.gms.maps.model.Marker of play-services-maps 17.0.0, built over the
// AAR's copy, which drives a marker of the Google Play services map engine: this one is the control
// the GoogleMap stand-in shows for it.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * Only remove exists; nothing can be read or changed.
 */
public final class Marker {
    private final View control;

    public Marker(View control) {
        this.control = control;
    }

    /** Takes the marker, and its info window with it, off the map. */
    public final void remove() {
        if (control.getParent() != null) {
            ((ViewGroup) control.getParent()).removeView(control);
        }
    }
}

// Stand-in for com.google.android.gms.maps.GoogleMap of play-services-maps 17.0.0, built over the
// AAR's copy, whose work is done by the map engine of Google Play services, not on this machine.
// It keeps the members the app calls: each marker is a plain button with its title in the maps
// fragment's view; a tapped marker shows below it the view the InfoWindowAdapter gives for it, and
// a tap on that view goes to the OnInfoWindowClickListener. The camera is not drawn, so camera moves
// do nothing, and the my-location layer is never turned on, so no location change is reported.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final ViewGroup markers;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(ViewGroup markers) {
        this.markers = markers;
    }

    /** Adds the marker's control: a vertical group holding its button, and its info window when shown. */
    public final Marker addMarker(MarkerOptions options) {
        // Only the title is used; position, icon and snippet are dropped, and markers stack in the
        // order added.
        final LinearLayout pin = new LinearLayout(markers.getContext());
        pin.setOrientation(LinearLayout.VERTICAL);
        Button title = new Button(markers.getContext());
        title.setText(options.getTitle());
        pin.addView(title);
        markers.addView(pin);
        final Marker marker = new Marker(pin);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker, pin);
            }
        });
        return marker;
    }

    /** Closes any open info window and opens the marker's, if the adapter gives a view for it. */
    private void showInfoWindow(final Marker marker, ViewGroup pin) {
        for (int i = 0; i < markers.getChildCount(); i++) {
            ViewGroup other = (ViewGroup) markers.getChildAt(i);
            if (other.getChildCount() > 1) {
                other.removeViewAt(1);
            }
        }
        // No adapter, or null from both methods, opens nothing, where the library shows its
        // default title and snippet window.
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            window = window != null ? window : infoWindowAdapter.getInfoContents(marker);
        }
        if (window != null) {
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            // Added as a live view, unlike the library's drawn image, so its own controls can take
            // taps.
            pin.addView(window);
        }
    }

    public final void animateCamera(CameraUpdate update) {
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
    }
}

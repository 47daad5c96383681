/*
 * Wraps one CombinedPrinter as a pin on a Google map, placed at the printer's coordinates and
 * titled with its model. It also formats the printer's address and distance for display. The
 * marker is added to the map as soon as the object is built, so the map must already be usable at
 * that point.
 */
package com.hp.android.print.printer.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hp.android.print.R;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.DistanceUtils;

import java.util.Locale;

public class PrinterMarker {
    private final CombinedPrinter printer;
    private Marker marker;

    public PrinterMarker(CombinedPrinter printer, GoogleMap map) {
        super();
        this.printer = printer;
        // Called from the constructor, so getMarker returns the added marker once construction has
        // finished.
        this.addMarker(map);
    }

    private void addMarker(GoogleMap map) {
        marker = map.addMarker(
                new MarkerOptions()
                        .position(getLatLng())
                        .title(getModel())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_map))
        );
    }

    /**
     * The printer stores coordinates as strings; Double.valueOf throws NumberFormatException for
     * non-numeric text and NullPointerException for null, so the constructor fails for a printer
     * with no usable location.
     */
    public LatLng getLatLng() {
        String latitude = printer.getLatitude();
        String longitude = printer.getLongitude();
        return new LatLng(
                Double.valueOf(latitude),
                Double.valueOf(longitude)
        );
    }

    public String getModel() {
        return printer.getModel();
    }

    public CombinedPrinter getPrinter() {
        return printer;
    }

    public String getNetName() { return printer.getNetName(); }

    /**
     * A complete address is used as is; otherwise the parts are joined with " - ". Example: no
     * street, city "Lyon" and country "France" gives " - Lyon - France", and with no parts at all
     * the result is "".
     */
    public String getAddress() {
        String address = printer.getAddressInformation("Complete Address");

        if (address == null) {
            address = printer.getAddressInformation("Street");
            address = address == null ? "" : address;

            String info = printer.getAddressInformation("City");
            if (info != null) {
                address += " - " + info;
            }

            info = printer.getAddressInformation("State");
            if (info != null) {
                address += " - " + info;
            }

            info = printer.getAddressInformation("Country");
            if (info != null) {
                address += " - " + info;
            }
        }
        return address;
    }

    public String getDistance() {
        float distance = printer.getDistance();
        // Two decimal places in the device locale, so 3.14159 becomes "3.14", or "3,14" in locales
        // that use a decimal comma.
        return String.format(Locale.getDefault(), "%.2f", distance);
    }

    public String getDistanceUnit() {
        return DistanceUtils.getDistanceUnitLabel();
    }

    public String getIcon() {
        return printer.getIcon();
    }

    public Marker getMarker() {
        return marker;
    }
}

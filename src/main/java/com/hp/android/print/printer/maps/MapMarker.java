/*
 * Wraps a Bundle that describes a printer location and shows it as a pin on a GoogleMap. The
 * constructor stores the outer bundle, caches its nested printer bundle, then adds the marker,
 * placing it at the parsed coordinates with the model string as title. After that, the getters
 * read display values back from the two bundles: address parts, a two-decimal distance and the
 * locale's unit label. Callers use getMarker to match a map Marker back to this object.
 */
package com.hp.android.print.printer.maps;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hp.android.print.R;
import com.hp.android.print.utils.DistanceHelper;
import com.hp.eprint.ppl.data.service.Service;

import java.util.Locale;

public class MapMarker {
    /**
     * Outer bundle holding the title and snippet strings; it must contain the nested printer
     * bundle that getBundleExtras reads.
     */
    private final Bundle mBundle;
    /**
     * Nested printer bundle cached at construction and read for the address and distance, while
     * getPoint and getIcon look it up again from mBundle.
     */
    private Bundle mExtras;
    private Marker mMarker;

    public MapMarker(Bundle bundle, GoogleMap map) {
        mBundle = bundle;
        mExtras = getBundleExtras(mBundle);
        addMarker(bundle, map);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    private void addMarker(Bundle bundle, GoogleMap map) {
        // Runs from the constructor only after mBundle is set, since getPoint and getTitle read
        // it; the returned Marker is kept for getMarker.
        mMarker = map.addMarker(new MarkerOptions()
                .position(getPoint())
                .title(getTitle())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_map)));
    }

    public LatLng getPoint() {
        Bundle extras = getBundleExtras(mBundle);

        String latitude = extras.getString("SERVICE_LATITUDE");
        String longitude = extras.getString("SERVICE_LONGITUDE");

        // Double.valueOf throws NumberFormatException for a non-numeric string and
        // NullPointerException for a missing one; "47.6" and "-122.3" give LatLng(47.6, -122.3).
        LatLng latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));

        return latLng;
    }

    public String getTitle() {
        return mBundle.getString("org.ralvino.intent.extra.PRINTER_MODEL");
    }

    public String getSnippet() {
        return mBundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
    }

    public String getCompleteAddress() {
        String completeAddress;

        // A ready-made full address is used when present; only when it is null are the parts
        // joined with " - ", skipping null ones: Street "Main St", State "CA" and no City or
        // Country give "Main St - CA", and with no Street the result starts with " - ".
        completeAddress = Service.getAddressInformation(mExtras, "Complete Address");

        if(completeAddress == null) {
            completeAddress = "";

            if(Service.getAddressInformation(mExtras, "Street") != null) {
                completeAddress = Service.getAddressInformation(mExtras, "Street");
            }

            if(Service.getAddressInformation(mExtras, "City") != null) {
                completeAddress += " - ";
                completeAddress += Service.getAddressInformation(mExtras, "City");
            }

            if(Service.getAddressInformation(mExtras, "State") != null) {
                completeAddress += " - ";
                completeAddress += Service.getAddressInformation(mExtras, "State");
            }

            if(Service.getAddressInformation(mExtras, "Country") != null) {
                completeAddress += " - ";
                completeAddress += Service.getAddressInformation(mExtras, "Country");
            }
        }

        return completeAddress;
    }

    public String getDistance() {
        // Bundle.getFloat returns 0 when the key is absent, giving "0.00"; the default locale
        // picks the decimal separator, so 1.5 becomes "1.50" or "1,50".
        float distance = mExtras.getFloat("SERVICE_DISTANCE");
        return String.format(Locale.getDefault(), "%.2f", distance);
    }

    public String getDistanceType() {
        return DistanceHelper.getDistanceUnitString();
    }

    private static Bundle getBundleExtras(Bundle bundle) {
        return bundle.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE");
    }
    public String getIcon(){
        return getBundleExtras(mBundle).getString("SERVICE_ICON");
    }

    public Marker getMarker() {
        return mMarker;
    }
}

/*
 * Picks the printers screen and the service row holder from whether the device supports
 * geolocation, checking anew on every call.
 */
package com.hp.android.print.printer;

import android.content.Context;

import com.hp.android.print.utils.LocationUtils;

public class PrintersActivityChooser {
    private final Context context;

    public PrintersActivityChooser(Context context) {
        this.context = context;
    }

    public Class<? extends PrintersActivity> getPrintersActivityClass() {
        return LocationUtils.isGeolocationSupported(context) ?
                PrintersMapsActivity.class : PrintersNoMapsActivity.class;
    }


    /**
     * With geolocation, rows keep their distance views (PlainViewHolder); without it,
     * PaddedViewHolder pads rows and hides distances.
     */
    public ServicePrinterAdapter.ServiceViewHolder createServiceViewHolder() {
        return LocationUtils.isGeolocationSupported(context) ? new ServicePrinterAdapter.PlainViewHolder() : new ServicePrinterAdapter.PaddedViewHolder();
    }

}

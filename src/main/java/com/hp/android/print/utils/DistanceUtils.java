/*
 * Computes great-circle distances in meters and presents them in miles or kilometers, the unit
 * chosen from the default locale's country. calculateDistance yields meters, metersToUnit converts
 * them to the locale's unit, and formatDistance inserts the given value unconverted into that
 * unit's string resource.
 */
package com.hp.android.print.utils;

import android.content.Context;
import android.location.Location;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

import java.util.Locale;

public final class DistanceUtils {

    private static final int KM = 1000;
    /**
     * Meters per mile as a whole number; it also scales the miles-based earth radius back to
     * meters.
     */
    private static final int MILE = 1609;

    public enum DistanceUnit {
        KILOMETERS,
        MILES
    }

    public static float metersToUnit(float distance) {
        // For 3218 meters this gives 2.0 in miles or 3.218 in kilometers.
        return getDistanceUnit() == DistanceUnit.MILES ? distance / MILE : distance / KM;
    }

    /**
     * Distance in meters using the Haversine formula.
     */
    public static float calculateDistance(String latitude, String longitude, Location location) {
        // The latitude and longitude strings must parse as decimal degrees, or Double.valueOf
        // throws NumberFormatException.
        double latDist = Math.toRadians(Double.valueOf(latitude) - location.getLatitude());
        double lonDist = Math.toRadians(Double.valueOf(longitude) - location.getLongitude());
        double a = Math.sin(latDist / 2) * Math.sin(latDist / 2) + Math.cos(Math.toRadians(location.getLatitude()))
                * Math.cos(Math.toRadians(Double.valueOf(latitude))) * Math.sin(lonDist / 2) * Math.sin(lonDist / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double r = 3958.75d; // Average radius of the earth in miles.
        // Radius times central angle gives miles, and multiplying by 1609 turns that into meters.
        return (float) (r * c * MILE);
    }

    public static DistanceUnit getDistanceUnit() {
        final String country = Locale.getDefault().getCountry();
        // Country codes US and EN select miles; every other country, including an empty one,
        // selects kilometers.
        return country.equalsIgnoreCase("US") || country.equalsIgnoreCase("EN")
                ? DistanceUnit.MILES
                : DistanceUnit.KILOMETERS;
    }

    public static String formatDistance(float distance, boolean fromYou) {
        Context context = EprintApplication.getAppContext();
        final String distanceText;
        if (getDistanceUnit() == DistanceUnit.MILES) {
            int resId = fromYou ? R.string.cDistanceMiFromYouLabelText : R.string.cDistanceMiLabelText;
            distanceText = String.format(context.getString(resId), distance);
        } else {
            int resId = fromYou ? R.string.cDistanceKmFromYouLabelText : R.string.cDistanceKmLabelText;
            distanceText = String.format(context.getString(resId), distance);
        }
        return distanceText;
    }

    public static String getDistanceUnitLabel() {
        Context context = EprintApplication.getAppContext();
        final String label;
        if (getDistanceUnit() == DistanceUnit.MILES) {
            label = context.getString(R.string.cMiLabelText);
        } else if (getDistanceUnit() == DistanceUnit.KILOMETERS) {
            label = context.getString(R.string.cKmLabelText);
        } else {
            label = "";
        }
        return label;
    }

}

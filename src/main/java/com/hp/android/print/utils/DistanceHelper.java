/*
 * Converts and labels distances according to the default locale's country. getDistance computes
 * the great-circle distance in meters between a point given as coordinate strings and a Location.
 * formatDistance turns meters into miles or kilometers, and the label methods pick the matching
 * localized string through getDistanceUnit.
 */
package com.hp.android.print.utils;

import android.content.Context;
import android.location.Location;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

import java.util.Locale;

/**
 * Helpers for distances and their units.
 */
public final class DistanceHelper {

    public enum DistanceUnit {
        KILOMETERS, MILES
    }

    public static float formatDistance(float distance) {

        DistanceUnit unit = getDistanceUnit();
        // Input is in meters, as getDistance returns: 3218 gives 2.0 under miles (3218/1609) and
        // 3.218 under kilometers.
        return (unit == DistanceUnit.MILES) ? distance / 1609.0F : distance / 1000.0F;
    }

    public static DistanceUnit getDistanceUnit() {

        String countryCode = Locale.getDefault().getCountry();
        // Only the country part of the default locale counts, compared case-insensitively: en_US
        // gives MILES, while en_GB or an empty country gives KILOMETERS.
        return (countryCode.equalsIgnoreCase("US") || countryCode.equalsIgnoreCase("EN")) ? DistanceUnit.MILES: DistanceUnit.KILOMETERS;
    }

    public static String getFormattedDistance(float distance, boolean isFarLabel)
    {
        Context context = EprintApplication.getAppContext();
        int distanceStringId;
        DistanceUnit unit = getDistanceUnit();

        if(unit == DistanceUnit.MILES) {
            distanceStringId = isFarLabel ? R.string.cDistanceMiFromYouLabelText : R.string.cDistanceMiLabelText;
        } else {
            distanceStringId = isFarLabel ? R.string.cDistanceKmFromYouLabelText : R.string.cDistanceKmLabelText;
        }

        // The chosen resource string is the format pattern, distance is its sole argument, and
        // formatting uses the default locale.
        return String.format(context.getString(distanceStringId), distance);
    }

    /**
     * Return the proper unit suffix of the current Locale's country or an empty string if the unit is unrecognized.
     * @return the unit suffix according to the current country or an empty string.
     */
    public static String getDistanceUnitString() {
        Context context = EprintApplication.getAppContext();
        String unitString = "";
        if (getDistanceUnit() == DistanceUnit.MILES) {
            unitString = context.getString(R.string.cMiLabelText);
        }
        else if (getDistanceUnit() == DistanceUnit.KILOMETERS) {
            unitString = context.getString(R.string.cKmLabelText);
        }
        return unitString;
    }

    public static float getDistance(String latitude,String longitude,Location location) {

        float distance;
        double earthRadius = 3958.75;
        // Coordinates are parsed with Double.valueOf, so a malformed string throws
        // NumberFormatException; differences run from the Location to the given point and are
        // converted to radians.
        double latDiff = Math.toRadians(Double.valueOf(latitude)-location.getLatitude());
        double lngDiff = Math.toRadians(Double.valueOf(longitude)-location.getLongitude());
        double lat1 = Math.toRadians(location.getLatitude());
        double lat2 = Math.toRadians(Double.valueOf(latitude));

        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        // c is the central angle in radians; one degree of latitude apart gives c ≈ 0.01745, about
        // 69.1 miles, which becomes roughly 111,170 meters below.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // Earth radius is in miles; convert the result to meters.
        distance =  (float)(1609 * (earthRadius * c));

        return distance;
    }
}

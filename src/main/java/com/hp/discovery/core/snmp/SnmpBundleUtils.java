package com.hp.discovery.core.snmp;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.discovery.core.NetworkDevice;

/**
 * {@link android.os.Bundle} string content access helpers.
 */
public class SnmpBundleUtils {

    public static final String COMMAND_KEY = "CMD";
    public static final String MANUFACTURER_KEY = "MFG";
    public static final String MODEL_KEY = "MDL";
    public static final String SNMP_BUNDLE_KEY = "SNMP-UDP";

    public static String getManufacturer(NetworkDevice device) {
        Bundle bundle = device.getBundle(SNMP_BUNDLE_KEY);
        // Null when the device has no SNMP bundle or the bundle has no MFG entry.
        return (bundle != null) ? bundle.getString(MANUFACTURER_KEY) : null;
    }

    /**
     * @param device        A {@link NetworkDevice} to read the manufacturer field from.
     * @param manufacturers An array of basic strings that identify a manufacturer
     * @return {@code true} if an element of the {@code manufacturers} array matches the value of MFG bundle field
     */
    public static boolean matchesManufacturer(NetworkDevice device, String[] manufacturers) {

        final String mfg = getManufacturer(device);
        // A missing or empty MFG value never matches, whatever the array holds.
        return !TextUtils.isEmpty(mfg) && matchesAny(mfg, manufacturers);

    }

    /**
     * Matches a <em>friendly</em> string containing a manufacturer string to a basic token.
     *
     * @param manufacturer The manufacturer string provided by the device
     * @param match        The basic string that identifies some manufacturer
     * @return {@code true} if {@code manufacturer} and {@code match} are equal, or if it contains the
     * string match followed by a space.
     */
    private static boolean matchesToken(String manufacturer, String match) {
        // With match "HP", both "HP" and "Color HP LaserJet" match, but "HPX" does not. The token
        // may appear anywhere if a space follows it, yet "Acme HP" does not match.
        return manufacturer != null && (manufacturer.equals(match) || manufacturer.contains(match + " "));
    }

    /**
     * Loops through the {@code matches} array to find out if an element is present in the
     * manufacturer string.
     *
     * @see #matchesToken
     */
    private static boolean matchesAny(String manufacturer, String[] matches) {
        boolean matches_ = false;
        for (String match : matches) {
            // Stops at the first match. An empty array gives false.
            if ((matches_ = matchesToken(manufacturer, match))) {
                break;
            }
        }
        return matches_;
    }
}

/*
 * Reads two TXT record values from a discovered device's attribute bundle and turns a missing or
 * empty value into null or zero.
 */
package com.hp.mobileprint.utils;

import android.text.TextUtils;

import com.hp.discovery.net.NetworkDevice;

/**
 * Reads print-specific values out of a discovered device's service attributes.
 */
public final class NetworkDeviceUtils {
    private NetworkDeviceUtils() {
    }

    /**
     * The printer's resource path ("rp" in DNS-SD TXT records), or null.
     */
    public static String getResourcePath(NetworkDevice device) {
        String path = device.getAttributes().getString("rp");
        // Null and the empty string both come back as null, so callers need only a null test.
        return TextUtils.isEmpty(path) ? null : path;
    }

    /**
     * The service priority the device advertised; 0 when it gave none or a value that is no number.
     */
    public static int getPriority(NetworkDevice device) {
        String priority = device.getAttributes().getString("priority");
        if (TextUtils.isEmpty(priority)) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed first, so " 10 " gives 10, while "ten" throws and
            // falls through to 0.
            return Integer.parseInt(priority.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

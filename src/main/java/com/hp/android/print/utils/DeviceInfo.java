/*
 * Builds a readable device name from the Build manufacturer and model, and logs it with the screen
 * type, diagonal size and pixel resolution.
 */
package com.hp.android.print.utils;

import android.os.Build;
import android.util.DisplayMetrics;

import com.hp.android.print.EprintApplication;

/**
 * Utility class to handle device information.
 */
public class DeviceInfo {

    private static final String TAG = DeviceInfo.class.getName();

    /**
     * @param str
     *            String to capitalize
     * @return string with first character as uppercased
     */
    private static String capitalize(String str) {
        // Null or empty input yields an empty string; only the first character changes, so "maker"
        // becomes "Maker".
        if (str == null || str.length() == 0) {
            return "";
        }
        char[] arr = str.toCharArray();
        if (Character.isUpperCase(arr[0])) {
            return str;
        }
        arr[0] = Character.toUpperCase(arr[0]);
        return new String(arr);
    }

    /**
     * Logs device description.
     */
    public static void logDeviceInfo() {
        // A required portrait orientation is reported as a phone, anything else as a tablet.
        String screenType = DialogUtils.isPortraitRequired() ? "phone" : "tablet";
        DisplayMetrics metrics = EprintApplication.getAppContext().getResources().getDisplayMetrics();
        Logger.verbose(TAG, "***DEVICE INFORMATION***");
        Logger.verbose(TAG, "Device Model " + getDeviceModel());
        Logger.verbose(TAG, "Running in a " + screenType);
        Logger.verbose(TAG, "Screen size in Inches: " + DialogUtils.getScreenDiagonalInches());
        Logger.verbose(TAG, "Screen Resolution: " + "width = " + metrics.widthPixels + " height = "
                + metrics.heightPixels);
    }

    /**
     * @return Device manufacturer and model.
     **/
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix check avoids repeating the manufacturer: manufacturer "maker"
        // with model "maker X1" gives "Maker X1", and with model "X1" also gives "Maker X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

}

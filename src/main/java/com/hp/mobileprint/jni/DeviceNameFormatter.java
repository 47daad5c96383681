/*
 * Builds a short, readable device name from the maker and model, followed by a three-character
 * suffix taken from the device's Android ID. The name is shown as "Make Model - NNN".
 */
package com.hp.mobileprint.jni;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * Helper class to obtain local device name.
 */
public final class DeviceNameFormatter {

    /**
     * Uppercases the first letter after each whitespace run. A leading non-letter does not end the
     * word start, so "hello 2nd" becomes "Hello 2Nd". Null or empty input is returned as given.
     */
    private static String capitalizeWords(String original) {
        if (!TextUtils.isEmpty(original)) {

            char[] chars = original.toCharArray();
            StringBuilder outputBuilder = new StringBuilder();
            boolean isStartOfLetter = true;
            for (char c : chars) {
                // If the letter is meant to be capitalized
                if (isStartOfLetter && Character.isLetter(c)) {
                    c = Character.toUpperCase(c);
                    isStartOfLetter = false;
                    outputBuilder.append(c);
                } else {
                    if (Character.isWhitespace(c)) {
                        isStartOfLetter = true;
                    }
                    outputBuilder.append(c);
                }
            }
            original = outputBuilder.toString();
        }

        return original;
    }

    /**
     * Reads the Android ID only while the weakly held Context is still alive. Otherwise it hashes
     * the default "00000".
     */
    public static String getDeviceName(WeakReference<Context> mRefContext) {
        String androidId = "00000";
        Context context = mRefContext.get();
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        // Uses the absolute value of the ID's String hash and keeps its first three characters as
        // a short, stable suffix.
        String idSuffix = Integer.toString(Math.abs(androidId.hashCode())).substring(0, 3);

        String deviceMakeRaw = Build.MANUFACTURER;
        String deviceModelRaw = Build.MODEL;

        // Avoid repeating the manufacturer when the model already starts with it

        final String makeAndModel;
        // The prefix check is case-sensitive. A model of "Pixel" with maker "Google" takes the
        // else branch, which produces "Google Pixel".
        if (deviceModelRaw.startsWith(deviceMakeRaw)) {
            makeAndModel = capitalizeWords(deviceModelRaw);
        } else {
            // Only the maker is capitalized here. The model is appended as reported.
            makeAndModel = capitalizeWords(deviceMakeRaw) + ' ' + deviceModelRaw;
        }

        int displayNameLimit = 20;
        // Cuts the make-and-model part to at most 20 characters before the suffix is added, so the
        // suffix is never cut off.
        String deviceNameModified = makeAndModel.substring(0, Math.min(makeAndModel.length(), displayNameLimit));
        return deviceNameModified + " - " + idSuffix;
    }
}

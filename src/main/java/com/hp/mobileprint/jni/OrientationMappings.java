/*
 * Maps page-orientation names to numeric codes and decodes a mask of supported orientations. Codes
 * 3 to 7 are plain values, but a mask marks each code by the bit at that position. Only auto,
 * portrait and landscape have names, so the two reverse codes never resolve.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;

public final class OrientationMappings {
    public static final int PORTRAIT = 3;
    public static final int LANDSCAPE = 4;
    public static final int REVERSE_LANDSCAPE = 5;
    public static final int REVERSE_PORTRAIT = 6;
    public static final int AUTO = 7;

    private static final ArrayList<Pair<Integer, String>> ORIENTATIONS = new ArrayList<>();
    static {
        ORIENTATIONS.add(Pair.create(AUTO, "auto"));
        ORIENTATIONS.add(Pair.create(PORTRAIT, "portrait"));
        ORIENTATIONS.add(Pair.create(LANDSCAPE, "landscape"));
    }

    /**
     * Returns the code for an exact name match, or -1 otherwise.
     */
    public static int getOrientationValue(String orientationName) {
        for (Pair<Integer, String> orientPair : ORIENTATIONS) {
            if (TextUtils.equals(orientPair.second, orientationName)) {
                return orientPair.first;
            }
        }
        return -1;
    }

    /**
     * REVERSE_LANDSCAPE and REVERSE_PORTRAIT are not in the table, so they return null here.
     */
    public static String getOrientationName(int orientationValue) {
        for (Pair<Integer, String> orientPair : ORIENTATIONS) {
            if (orientPair.first == orientationValue) {
                return orientPair.second;
            }
        }
        return null;
    }

    public static ArrayList<String> getAllOrientationNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Pair<Integer, String> orientPair : ORIENTATIONS) {
            names.add(orientPair.second);
        }
        return names;
    }

    /**
     * Each code is a bit position in the mask, not a mask value itself. Portrait is 1<<3=8,
     * landscape is 1<<4=16, and auto is 1<<7=128. For example, mask 24 gives
     * ["portrait","landscape"].
     */
    public static ArrayList<String> getOrientationNames(int orientationMask) {
        ArrayList<String> orientationNames = new ArrayList<>();
        for (Pair<Integer, String> colModePair : ORIENTATIONS) {
            if ((((1 << colModePair.first) & orientationMask) > 0)) {
                orientationNames.add(colModePair.second);
            }
        }
        return orientationNames;
    }
}

/*
 * Maps duplex (sides) names to single-bit flags and converts between name lists and flag masks.
 * Decoding a name list falls back to one-sided, so a mask built by this class is never zero. Two
 * methods hard-code the names rather than reading the table, so those literals must match it.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;

public final class SidesMappings {
    public static final int ONE_SIDED = 1;
    public static final int TWO_SIDED_LONG_EDGE = 1 << 1;
    public static final int TWO_SIDED_SHORT_EDGE = 1 << 2;
    private static final ArrayList<Pair<Integer, String>> SIDES = new ArrayList<>();

    static {
        SIDES.add(Pair.create(ONE_SIDED, "one-sided"));
        SIDES.add(Pair.create(TWO_SIDED_LONG_EDGE, "two-sided-long-edge"));
        SIDES.add(Pair.create(TWO_SIDED_SHORT_EDGE, "two-sided-short-edge"));
    }

    /**
     * Calls equals on the stored name, so a null argument returns -1 instead of throwing.
     */
    public static int getSidesValue(String sidesName) {
        for (Pair<Integer, String> sidePair : SIDES) {
            if (sidePair.second.equals(sidesName)) {
                return sidePair.first;
            }
        }
        return -1;
    }

    /**
     * Unknown names are skipped. For example, ["two-sided-long-edge","foo"] gives 2.
     */
    public static int toSidesFlags(ArrayList<String> sideNames) {
        int sidesOption= 0;
        if (sideNames != null) {
            for (String name : sideNames) {
                if (TextUtils.equals(name, "one-sided")) {
                    sidesOption |=  ONE_SIDED;
                } else if (TextUtils.equals(name, "two-sided-long-edge")) {
                    sidesOption |=  TWO_SIDED_LONG_EDGE;
                } else if (TextUtils.equals(name, "two-sided-short-edge")) {
                    sidesOption |=  TWO_SIDED_SHORT_EDGE;
                }
            }
        }
        // A null list, an empty list, or no recognized name all fall back to ONE_SIDED.
        return sidesOption == 0 ? ONE_SIDED : sidesOption;
    }

    /**
     * Needs an exact single flag. A combined value such as 3 returns null.
     */
    public static String getSidesName(int sidesValue) {
        for (Pair<Integer, String> sidesPair : SIDES) {
            if (sidesPair.first == sidesValue) {
                return sidesPair.second;
            }
        }
        return null;
    }

    /**
     * Checks each flag in a fixed order. For example, mask 6 gives
     * ["two-sided-long-edge","two-sided-short-edge"], and mask 0 gives an empty list.
     */
    public static ArrayList<String> getSidesNames(int sidesValue) {
        ArrayList<String> sideNames = new ArrayList<>();
        if ((sidesValue & ONE_SIDED) != 0) {
            sideNames.add("one-sided");
        }
        if ((sidesValue & TWO_SIDED_LONG_EDGE) != 0) {
            sideNames.add("two-sided-long-edge");
        }
        if ((sidesValue & TWO_SIDED_SHORT_EDGE) != 0) {
            sideNames.add("two-sided-short-edge");
        }
        return sideNames;
    }
}

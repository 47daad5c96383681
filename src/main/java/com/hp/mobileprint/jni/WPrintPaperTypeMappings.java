/*
 * Two-way lookup between media type codes and names, kept in a list whose position equals the
 * code. wPrintJobParams maps names back by index in getAllPaperTypeNames, so entries must stay in
 * code order starting at 0.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Media type codes of the printer library paired with their media-type names.
 */
public final class WPrintPaperTypeMappings {
    private static final ArrayList<Pair<Integer, String>> TYPES = new ArrayList<>();

    static {
        TYPES.add(Pair.create(0, "stationery"));
        TYPES.add(Pair.create(1, "photographic-glossy"));
        TYPES.add(Pair.create(2, "photographic"));
        TYPES.add(Pair.create(3, "photographic-high-gloss"));
        TYPES.add(Pair.create(4, "photographic-semi-gloss"));
        TYPES.add(Pair.create(5, "photographic-matte"));
        TYPES.add(Pair.create(6, "stationery-heavyweight"));
        TYPES.add(Pair.create(7, "stationery-letterhead"));
        TYPES.add(Pair.create(8, "cardstock"));
        TYPES.add(Pair.create(9, "envelope"));
        TYPES.add(Pair.create(10, "labels"));
        TYPES.add(Pair.create(11, "transparency"));
    }

    public static String getPaperTypeName(int typeValue) {
        for (Pair<Integer, String> typePair : TYPES) {
            // first unboxes to int here; a code outside 0 to 11 returns null.
            if (typePair.first == typeValue) {
                return typePair.second;
            }
        }
        return null;
    }

    /**
     * Names of the listed codes, each once, in first-seen order. Null when none is known.
     */
    public static ArrayList<String> getPaperTypeNames(int[] typeValues) {
        ArrayList<String> types = new ArrayList<>();
        for (int i = 0; typeValues != null && i < typeValues.length; i++) {
            String type = getPaperTypeName(typeValues[i]);
            // Example: {5, 0, 5, 99} gives [photographic-matte, stationery]; the repeat and the
            // unknown 99 are skipped.
            if (!TextUtils.isEmpty(type) && !types.contains(type)) {
                types.add(type);
            }
        }
        // A null or wholly unknown input yields null rather than an empty list.
        return types.isEmpty() ? null : types;
    }

    /**
     * A fresh list each call, so callers may change it.
     */
    public static ArrayList<String> getAllPaperTypeNames() {
        ArrayList<String> types = new ArrayList<>();
        for (Pair<Integer, String> typePair : TYPES) {
            types.add(typePair.second);
        }
        return types;
    }
}

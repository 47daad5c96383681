/*
 * Translates numeric media-size codes to standard media names and back, using one ordered table.
 * The codes are plain identifiers, not bit flags. Table order sets the order of the full name
 * list.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;

public final class MediaSizes {
    /**
     * Two entries name the same 11x17in sheet under different codes, 6 and 11. A reverse lookup
     * therefore returns the name tied to the code asked for.
     */
    private static final ArrayList<Pair<Integer, String>> SIZES = new ArrayList<>();

    static {
        SIZES.add(Pair.create(26, "iso_a4_210x297mm"));
        SIZES.add(Pair.create(27, "iso_a3_297x420mm"));
        SIZES.add(Pair.create(2, "na_letter_8.5x11in"));
        SIZES.add(Pair.create(3, "na_legal_8.5x14in"));
        SIZES.add(Pair.create(176, "na_arch-a_9x12in"));
        SIZES.add(Pair.create(177, "na_arch-b_12x18in"));
        SIZES.add(Pair.create(6, "na_tabloid_11x17in"));
        SIZES.add(Pair.create(11, "na_ledger_11x17in"));
        SIZES.add(Pair.create(16, "na_super-b_13x19in"));
        SIZES.add(Pair.create(46, "jis_b4_257x364mm"));
        SIZES.add(Pair.create(66, "iso_b4_250x353mm"));
        SIZES.add(Pair.create(186, "iso_c4_229x324mm"));
        SIZES.add(Pair.create(187, "iso_c3_324x458mm"));
        SIZES.add(Pair.create(4, "na_edp_11x14in"));
        SIZES.add(Pair.create(32766, "roll_current"));
    }

    /**
     * Calls equals on the stored name, so a null argument simply fails to match and the method
     * returns -1.
     */
    public static int getSizeValue(String sizeName) {
        for (Pair<Integer, String> sizePair : SIZES) {
            if (sizePair.second.equals(sizeName)) {
                return sizePair.first;
            }
        }
        return -1;
    }

    /**
     * Returns the first name with this exact code, or null for any code not in the table.
     */
    public static String getSizeName(int sizeValue) {
        for (Pair<Integer, String> sizePair : SIZES) {
            if (sizePair.first == sizeValue) {
                return sizePair.second;
            }
        }
        return null;
    }

    /**
     * Every listed name, in table order: the media list the print service reports.
     */
    public static ArrayList<String> getAllSizeNames() {
        ArrayList<String> sizes = new ArrayList<>();
        for (Pair<Integer, String> sizePair : SIZES) {
            sizes.add(sizePair.second);
        }
        return sizes;
    }

    /**
     * Drops unknown codes and repeated names and keeps first-seen order. For example, [2, 999, 2,
     * 26] gives ["na_letter_8.5x11in","iso_a4_210x297mm"].
     */
    public static ArrayList<String> getSizeNames(int[] sizeValues) {
        ArrayList<String> sizes = new ArrayList<>();
        for (int i = 0; sizeValues != null && i < sizeValues.length; i++) {
            String size = getSizeName(sizeValues[i]);
            if (!TextUtils.isEmpty(size) && !sizes.contains(size)) {
                sizes.add(size);
            }
        }
        // Returns null rather than an empty list when the input is null or no code maps to a name,
        // so callers must check for null.
        return sizes.isEmpty() ? null : sizes;
    }
}

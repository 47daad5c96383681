/*
 * Translates numeric paper-size codes to media name strings and back, using a fixed fourteen-entry
 * table filled once in the static initializer. getPaperSizeName and getPaperSizeValue scan the
 * table linearly, and getPaperSizeNames maps a whole array of codes through getPaperSizeName.
 */
package com.hp.mobileprint.jni;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.ListIterator;

public final class WPrintDesignjetPaperSizeMappings {

    /**
     * Lookups walk this list from the front, and no code or name appears twice, so each code has
     * exactly one name.
     */
    private static final ArrayList<Pair<Integer, String>> mPaperSizePairs;

    static {
        mPaperSizePairs = new ArrayList<>();

        mPaperSizePairs.add(Pair.create(26, "iso_a4_210x297mm")); // 21.0x29.7cm
        mPaperSizePairs.add(Pair.create(27, "iso_a3_297x420mm")); // 29.7x42.0cm
        mPaperSizePairs.add(Pair.create(2, "na_letter_8.5x11in"));  // 8.5x11in
        mPaperSizePairs.add(Pair.create(3, "na_legal_8.5x14in")); // 8.5x14in
        mPaperSizePairs.add(Pair.create(176, "na_arch-a_9x12in")); // 9x12in
        mPaperSizePairs.add(Pair.create(177, "na_arch-b_12x18in")); // 12x18in
        mPaperSizePairs.add(Pair.create(6, "na_ledger_11x17in")); // 11x17in
        mPaperSizePairs.add(Pair.create(16, "na_super-b_13x19in")); // 13x19in
        mPaperSizePairs.add(Pair.create(46, "jis_b4_257x364mm")); // 25.7x36.4cm
        mPaperSizePairs.add(Pair.create(66, "iso_b4_250x353mm")); // 25.0x35.3cm
        mPaperSizePairs.add(Pair.create(186, "iso_c4_229x324mm")); // 22.9x32.4cm
        mPaperSizePairs.add(Pair.create(187, "iso_c3_324x458mm")); // 32.4x45.8cm
        mPaperSizePairs.add(Pair.create(4, "na_edp_11x14in"));  // 11x14in
        mPaperSizePairs.add(Pair.create(32766, "roll_current"));  // matches current roll size
    }

    /**
     * search the DJ media mappings for matching value and return name string
     */
    public static String getPaperSizeName(int sizeValue) {
        ListIterator<Pair<Integer, String>> iter = mPaperSizePairs.listIterator();
        while (iter.hasNext()) {
            Pair<Integer, String> entry = iter.next();
            // entry.first is an Integer, and comparing it with the int argument unboxes it, so
            // this compares numbers rather than references.
            if (entry.first == sizeValue) {
                return entry.second;
            }
        }

        return null;
    }

    /**
     * search the media mappings for matching name and return mediaValue
     */
    public static int getPaperSizeValue(String mediaSize) {
        ListIterator<Pair<Integer, String>> iter = mPaperSizePairs.listIterator();
        while (iter.hasNext()) {
            Pair<Integer, String> entry = iter.next();
            if (entry.second.equals(mediaSize)) {
                return entry.first;
            }
        }

        // Returns -1 when no name matches, including a null mediaSize, because equals on a table
        // name returns false for null.
        return -1;
    }

    /**
     * return names that match supported tray paper sizes
     */
    public static ArrayList<String> getPaperSizeNames(int[] sizeValues) {
        ArrayList<String> paperNames = new ArrayList<String>();
        for (int i = 0; null != sizeValues && i < sizeValues.length; i++) {
            String paperName = getPaperSizeName(sizeValues[i]);
            if (TextUtils.isEmpty(paperName)) {
                continue;
            }
            // Drops repeats but keeps first-seen order. For example, {2, 26, 2, 999} gives
            // [na_letter_8.5x11in, iso_a4_210x297mm], and 999 is skipped because it has no
            // mapping.
            if (!paperNames.contains(paperName)) {
                paperNames.add(paperName);
            }
        }

        // A null input array, or one with no mapped codes, returns null rather than an empty list.
        if (paperNames.isEmpty()) {
            paperNames = null;
        }

        return paperNames;
    }
}

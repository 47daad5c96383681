/*
 * Maps document-collation names to single-bit values and expands a collation mask into names.
 * Lookups in either direction fall back to the separate-documents-uncollated-copies setting and
 * never return -1 or null. The pairs are built once in a static block and kept in an unmodifiable
 * list, whose order sets the order of the returned lists.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WPrintCollationMappings {
    /**
     * Each constant is its own bit (1, 2, 4, 8), so a printer's supported collations fit in one
     * mask.
     */
    private static final int COLLATION_SEPARATE_DOCUMENTS_UNCOLLATED_COPIES = 1;
    private static final int COLLATION_SEPARATE_DOCUMENTS_COLLATED_COPIES = 2;
    private static final int COLLATION_SINGLE_DOCUMENT = 4;
    private static final int COLLATION_SINGLE_DOCUMENT_NEW_SHEET = 8;

    private static final List<Pair<Integer, String>> mCollationPairs;
    static {
        List<Pair<Integer, String>> collations = new ArrayList<>();
        collations.add(Pair.create(COLLATION_SEPARATE_DOCUMENTS_UNCOLLATED_COPIES, "separate-documents-uncollated-copies"));
        collations.add(Pair.create(COLLATION_SEPARATE_DOCUMENTS_COLLATED_COPIES, "separate-documents-collated-copies"));
        collations.add(Pair.create(COLLATION_SINGLE_DOCUMENT, "single-document"));
        collations.add(Pair.create(COLLATION_SINGLE_DOCUMENT_NEW_SHEET, "single-document-new-sheet"));
        
        mCollationPairs = Collections.unmodifiableList(collations);
    }

    /**
     * An unknown or null name returns 1, the uncollated default, so it cannot be told apart from a
     * real request for that setting.
     */
    public static int getCollationValue(String collationName) {
        for (Pair<Integer, String> collationPair : mCollationPairs) {
            if (TextUtils.equals(collationPair.second, collationName)) {
                return collationPair.first;
            }
        }
        return COLLATION_SEPARATE_DOCUMENTS_UNCOLLATED_COPIES;
    }

    /**
     * An unknown value returns the default name. This literal repeats the table entry for value 1,
     * so the two must stay identical.
     */
    public static String getCollationName(int collationValue) {
        for (Pair<Integer, String> collationPair : mCollationPairs) {
            if (collationPair.first == collationValue) {
                return collationPair.second;
            }
        }
        return "separate-documents-uncollated-copies"; // Default collation
    }
    
    /**
     * Keeps each entry whose bit is set, in table order. For example, mask 5 gives
     * ["separate-documents-uncollated-copies","single-document"], and mask 0 gives an empty list.
     */
    public static ArrayList<String> getCollationNames(int collationMask) {
        ArrayList<String> collationNames = new ArrayList<>();
        for (Pair<Integer, String> colModePair : mCollationPairs) {
            if ((colModePair.first & collationMask) > 0) {
                collationNames.add(colModePair.second);
            }
        }
        return collationNames;
    }

    /**
     * Returns a new list on each call, so callers may change it without touching the shared table.
     */
    public static ArrayList<String> getAllCollationNames() {
        ArrayList<String> collationNames = new ArrayList<>();
        for (Pair<Integer, String> collationPair : mCollationPairs) {
            collationNames.add(collationPair.second);
        }
        return collationNames;
    }
}

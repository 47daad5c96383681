/*
 * Two-way lookup between tray codes and names, kept in one list whose position equals the code.
 * wPrintJobParams turns names back into codes by index in getAllPaperTrayNames, so entries must
 * stay in code order starting at 0.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Media source (tray) codes of the printer library paired with their media-source names.
 */
public final class WPrintPaperTrayMappings {
    private static final ArrayList<Pair<Integer, String>> TRAYS = new ArrayList<>();

    static {
        TRAYS.add(Pair.create(0, "auto"));
        TRAYS.add(Pair.create(1, "main"));
        TRAYS.add(Pair.create(2, "photo"));
        TRAYS.add(Pair.create(3, "alternate"));
        TRAYS.add(Pair.create(4, "manual"));
        TRAYS.add(Pair.create(5, "by-pass-tray"));
        TRAYS.add(Pair.create(6, "main-roll"));
    }

    public static String getPaperTrayName(int trayValue) {
        for (Pair<Integer, String> trayPair : TRAYS) {
            // first unboxes for an int comparison; an unknown code falls through to null.
            if (trayPair.first == trayValue) {
                return trayPair.second;
            }
        }
        return null;
    }

    /**
     * Names of the listed codes, each once; the default tray comes first. Null when none is known.
     */
    public static ArrayList<String> getPaperTrayNames(int[] trayValues, int defaultTray) {
        ArrayList<String> trays = new ArrayList<>();
        String defaultName = getPaperTrayName(defaultTray);
        for (int i = 0; trayValues != null && i < trayValues.length; i++) {
            String tray = getPaperTrayName(trayValues[i]);
            if (!TextUtils.isEmpty(tray) && !trays.contains(tray)) {
                if (TextUtils.equals(tray, defaultName)) {
                    // Example: codes {1, 4, 1, 0} with default 4 give [manual, main, auto]; a
                    // default that is not listed is not added.
                    trays.add(0, tray);
                } else {
                    trays.add(tray);
                }
            }
        }
        // An empty, null or wholly unknown input yields null, not an empty list.
        return trays.isEmpty() ? null : trays;
    }

    /**
     * Every name in code order, in a new list each call.
     */
    public static ArrayList<String> getAllPaperTrayNames() {
        ArrayList<String> trays = new ArrayList<>();
        for (Pair<Integer, String> trayPair : TRAYS) {
            trays.add(trayPair.second);
        }
        return trays;
    }
}

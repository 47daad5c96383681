/*
 * Maps printer color-mode names to integer bit flags and back, and picks a color mode from what
 * the job asks for and what the printer supports. Each flag occupies its own bit, so a set of
 * modes is one int mask. The ordered `modes` table drives every lookup, so table order sets the
 * order of any returned name list. MONOCHROME_AND_COLOR is a combined mask used only for testing
 * and has no name entry.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;

public final class ColorModeMappings {
    public static final int MONOCHROME = 1;
    public static final int COLOR = 1 << 1;
    /**
     * Equals 3, so a mask test against it is true when either monochrome or color is set.
     */
    public static final int MONOCHROME_AND_COLOR = MONOCHROME | COLOR;
    public static final int AUTO = 1 << 2;
    public static final int AUTO_MONOCHROME = 1 << 3;
    public static final int PROCESS_MONOCHROME = 1 << 4;

    /**
     * Lookup order matters: AUTO is listed first, so it leads any name list built from this table.
     */
    private static final ArrayList<Pair<Integer, String>> modes = new ArrayList<>();
    static {
        modes.add(Pair.create(AUTO, "auto"));
        modes.add(Pair.create(MONOCHROME, "monochrome"));
        modes.add(Pair.create(COLOR, "color"));
        modes.add(Pair.create(AUTO_MONOCHROME, "auto-monochrome"));
        modes.add(Pair.create(PROCESS_MONOCHROME, "process-monochrome"));
    }

    /**
     * Returns the flag whose name matches exactly, or -1 for an unknown name; a null name also
     * gives -1, because no entry has a null name.
     */
    public static int getModeValue(String modeName) {
        for (Pair<Integer, String> modePair : modes) {
            if (TextUtils.equals(modePair.second, modeName)) {
                return modePair.first;
            }
        }
        return -1;
    }
    
    public static String getModeName(int colorModeValue) {
        for (Pair<Integer, String> modePair : modes) {
            if (modePair.first == colorModeValue) {
                return modePair.second;
            }
        }
        return null;
    }

    /**
     * If the requested flags share a bit with the printer mask and include monochrome or color,
     * the flags are returned unchanged, so the result can be the combined value 3. Otherwise the
     * printer's own support decides. For example, flags=AUTO(4) and mask=3 gives 4&3=0, so COLOR
     * is chosen. Flags=3 and mask=1 gives 3 back unchanged.
     */
    public static int selectMode(int colorModeFlags, int printerCapabilityMask) {

        // If there is not at least one mutually supported mode then choose a mode
        // that is allowed by the printer
        int selectedMode;
        if ((colorModeFlags & printerCapabilityMask) > 0 && (colorModeFlags & MONOCHROME_AND_COLOR) > 0) {
            selectedMode = colorModeFlags;
        } else {
            // Prefer color over monochrome
            if ((printerCapabilityMask & COLOR) > 0) {
                selectedMode = COLOR;
            } else {
                selectedMode = MONOCHROME;
            }
        }
        return selectedMode;
    }

    /**
     * Tests each table entry's bit against the mask and keeps table order. For example, mask 3
     * gives ["monochrome","color"], and mask 0 gives an empty list.
     */
    public static ArrayList<String> getModeNames(int colorModeMask) {
        ArrayList<String> modeNames = new ArrayList<>();
        for (Pair<Integer, String> modePair : modes) {
            if ((modePair.first & colorModeMask) > 0) {
                modeNames.add(modePair.second);
            }
        }
        return modeNames;
    }

    public static ArrayList<String> getAllModeNames() {
        ArrayList<String> modeNames = new ArrayList<>();
        for (Pair<Integer, String> modePair : modes) {
            modeNames.add(modePair.second);
        }
        return modeNames;
    }

    /**
     * Only "monochrome" and "color" are recognized; any other name is ignored.
     */
    public static int toModeFlags(ArrayList<String> modeNames) {
        int colorModeMask = 0;
        if (modeNames != null) {
            for (String name : modeNames) {
                if (TextUtils.equals(name, "monochrome")) {
                    colorModeMask |= MONOCHROME;
                } else if (TextUtils.equals(name, "color")) {
                    colorModeMask |= COLOR;
                }
            }
        }
        // A null list, an empty list, or no recognized name all fall back to MONOCHROME rather
        // than 0.
        return colorModeMask == 0 ? MONOCHROME : colorModeMask;
    }
}

/*
 * Lists the print qualities, giving each a name, one bit of an attribute mask, a string and an
 * icon resource, and a wprint value. fromString() finds a quality by name, while fromInt() and
 * getPrintQualities() read mask bits. The Summarizable methods supply the icon and the translated
 * summary.
 */
package com.hp.eprint.printer.data;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.Summarizable;

import java.util.ArrayList;
import java.util.List;

/** Print quality, with its bit in the job attribute mask and its wprint value. */
public enum PrintQualityMode implements Summarizable {

    /** Normal */
    NORMAL("Normal", 0x00400000, R.string.cQualityNormal, "normal", R.drawable.ic_setting_option_icon_quality_normal),

    /** Best */
    BEST("Best", 0x00800000, R.string.cQualityBest, "high", R.drawable.ic_setting_option_icon_quality_best),

    /** Chosen by the printer */
    AUTO("Auto", 0x01000000, R.string.cQualityAuto, "auto", R.drawable.ic_setting_option_icon_quality_auto);

    /** Private name */
    private final String mName;

    /** Private value */
    private final int mValue;

    private final int mStringId;

    /** wprint value */
    public final String wprintValue;

    private final int mImgId;

    private PrintQualityMode(String name, int value, int stringId, String wprintValue, int img) {
        mName = name;
        mValue = value;
        mStringId = stringId;
        this.wprintValue = wprintValue;
        mImgId = img;
    }

    /**
     * Matches case-sensitively on the name that toString() returns, so toString() round-trips;
     * unknown or null input falls back to NORMAL.
     */
    public static PrintQualityMode fromString(String value) {
        for (PrintQualityMode m : values()) {
            if (m.mName.equals(value)) {
                return m;
            }
        }
        return NORMAL; // Default
    }

    /** The first quality whose bit is set in the mask, or null. */
    public static PrintQualityMode fromInt(int value) {
        // Checks in declared order, so a mask with both the NORMAL and BEST bits gives NORMAL, and
        // a mask with none of the three bits gives null.
        for (PrintQualityMode m : values()) {
            if ((m.mValue & value) != 0) {
                return m;
            }
        }
        return null;
    }

    public static List<PrintQualityMode> getPrintQualities(int attributes) {
        List<PrintQualityMode> result = new ArrayList<PrintQualityMode>();
        // Collects every quality whose bit is set, in declared order; a mask of 0 gives an empty
        // list.
        for (PrintQualityMode m : values()) {
            if ((m.toInt() & attributes) != 0) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return mName;
    }

    public int toInt() {
        return mValue;
    }

    @Override
    public int getIconResourceID() {
        return mImgId;
    }

    @Override
    public String getSummary(final Context ctx) {
        // The text is looked up in the given context, so it follows that context's locale.
        return ctx.getString(mStringId);
    }
}

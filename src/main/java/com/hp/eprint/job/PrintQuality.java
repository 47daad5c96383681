package com.hp.eprint.job;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.android.print.R;
import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.enums.EnumUtils;
import com.hp.eprint.preference.LocalizedOption;

/**
 * Identifies the print quality.
 */
public enum PrintQuality
        implements Parcelable, LocalizedOption
{
    /**
     * Normal print quality.
     */
    NORMAL(R.string._eprint_print_quality_normal, "Normal"),

    /**
     * Draft print quality.
     */
    DRAFT(R.string._eprint_print_quality_draft, "FastDraft"),

    /**
     * Best print quality.
     */
    BEST(R.string._eprint_print_quality_best, "Best"),

    /**
     * High resolution photo print quality.
     */
    HIGHRES_PHOTO(R.string._eprint_print_quality_highres_photo, "Best"),

    /**
     * Fast draft print quality.
     */
    FASTDRAFT(R.string._eprint_print_quality_fast_draft, "FastDraft"),

    /**
     * Automatic selection of print quality.
     */
    AUTOMATIC(R.string._eprint_print_quality_auto, "Normal"),

    /**
     * Fast normal print quality.
     */
    FASTNORMAL(R.string._eprint_print_quality_fast_normal, "Normal");

    /**
     * Parcelled values are written as ordinals, so reordering or inserting constants changes what
     * stored parcels decode to.
     */
    public static final Parcelable.Creator CREATOR =
            new EnumCreator(PrintQuality.class);
    
    /**
     * Kept as a fixed array of all constants, in declaration order.
     */
    private static final PrintQuality[] ALL_VALUES =
            EnumUtils.getValues(PrintQuality.class);
    
    /**
     * Returns the title for this class when used in preference objects.
     * 
     * @param context The context of the calling activity.
     * 
     * @return The preference title for this class.
     */
    public static CharSequence getClassTitle(Context context) {
    	return context.getString(R.string._eprint_print_quality);
    }

    /**
     * The print quality label.
     */
    private final int labelResId;
    
    /**
     * The print quality value passed to the printing driver.
     */
    private final String driverValue;
    
    /**
     * Constructor for enumeration.
     * 
     * @param labelResId The label resource identifier for this enum.
     * @param driverValue The value to be passed to the printing driver.
     */
    private PrintQuality(int labelResId, String driverValue) {
        // Several constants share one driver value, e.g. DRAFT and FASTDRAFT both send
        // "FastDraft", so the driver value does not identify the constant.
        this.driverValue = driverValue;
        this.labelResId = labelResId;
    }

    /**
     * Returns the driver value of this print quality.
     * 
     * @return The driver value for this print quality.
     */
    public final String getDriverValue() {
        return driverValue;
    }
    
    /**
     * Returns the label identifying this print quality.
     * 
     * @param c The calling activity.
     * 
     * @return A human-friendly string label.
     */
    @Override
    public final String getLabel(Context c) {
        return c.getString(labelResId);
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // Only the ordinal is written; the label and driver value come back from the constant when
        // it is read.
        dest.writeInt(ordinal());
    }
}

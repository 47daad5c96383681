/*
 * Lists the colour modes a print job can use. Each mode pairs a string resource for its localized
 * title with a fixed value string such as "Grey_CMY". A parcel carries only the ordinal, so the
 * order of the constants is part of the parcel format.
 */
package com.hp.eprint.job;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.android.print.R;
import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.enums.EnumUtils;
import com.hp.eprint.preference.LocalizedOption;

public enum ColorMode implements Parcelable, LocalizedOption {
    GREY_K(R.string._eprint_color_mode_monochrome, "Grey_K"), GREY_CMY(R.string._eprint_color_mode_grayscale, "Grey_CMY"), COLOR(R.string._eprint_color_mode_color, "Color");

    private static final ColorMode[] modes;
    public static final Parcelable.Creator CREATOR;
    private final String value;
    private final int titleResId;

    static {
        modes = EnumUtils.getConstants(ColorMode.class);
        CREATOR = new EnumCreator(ColorMode.class);
    }

    ColorMode(int titleResId, String value) {
        this.value = value;
        this.titleResId = titleResId;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public static CharSequence getClassTitle(Context context) {
        return context.getString(R.string._eprint_color_mode);
    }

    @Override
    public final String getTitle(Context context) {
        return context.getString(this.titleResId);
    }

    /**
     * Returns the locale-independent string given to the constructor, e.g. "Color" for COLOR,
     * whereas getTitle resolves a resource in the caller's locale.
     */
    public final String getValue() {
        return this.value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.ordinal());
    }
}

/*
 * Defines the two page orientations a print job can use. Each has a string resource for its
 * localized title and a fixed value string, "Portrait" or "Landscape". Only the ordinal is written
 * to a parcel, so the order of the constants must stay stable.
 */
package com.hp.eprint.job;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.android.print.R;
import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.preference.LocalizedOption;

public enum Orientation implements Parcelable, LocalizedOption {
    PORTRAIT(R.string._eprint_orientation_portrait, "Portrait"), LANDSCAPE(R.string._eprint_orientation_landscape, "Landscape");

    public static final Parcelable.Creator CREATOR;
    private final String value;
    private final int titleResId;

    static {
        CREATOR = new EnumCreator(Orientation.class);
    }

    Orientation(int titleResId, String value) {
        this.value = value;
        this.titleResId = titleResId;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Returns the localized title of the option as a whole, not the title of one constant.
     */
    public static CharSequence getClassTitle(Context context) {
        return context.getString(R.string._eprint_orientation);
    }

    @Override
    public final String getTitle(Context context) {
        return context.getString(this.titleResId);
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.ordinal());
    }
}

/*
 * Lists the states a print job passes through and makes them Parcelable. writeToParcel stores only
 * the ordinal, so the order of the constants is part of the parcel format, and reading is left to
 * an EnumCreator built for this enum.
 */
package com.hp.eprint.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.mobileprint.cloud.eprint.enums.EnumNameLookup;
import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.enums.EnumUtils;

public enum JobStates implements Parcelable {
    Opened, TimedOut, Pending, Processing, Completed, Cancelled, Aborted, CompletedWithError;

    private static final EnumNameLookup enumHelper;
    public static final Parcelable.Creator CREATOR;

    static {
        enumHelper = new EnumNameLookup(EnumUtils.getConstants(JobStates.class));
        CREATOR = new EnumCreator(JobStates.class);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.ordinal());
    }
}

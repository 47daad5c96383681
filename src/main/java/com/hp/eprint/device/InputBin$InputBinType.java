package com.hp.eprint.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.eprint.local.operation.raster.EnumCreator;

public enum InputBin$InputBinType implements Parcelable {
    GENERIC_MEDIA("GenericMedia"),
    PHOTO("Photo");

    /**
     * Not used by the code shown here.
     */
    private final String wireName;

    InputBin$InputBinType(String wireName) {
        this.wireName = wireName;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Parcelled by ordinal, so the order of the constants must stay stable.
        dest.writeInt(ordinal());
    }

    public final static Parcelable.Creator CREATOR = new EnumCreator(InputBin$InputBinType.class);

}

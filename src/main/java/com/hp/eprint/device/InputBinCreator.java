/*
 * Builds InputBin objects through InputBin's parcel constructor and sizes arrays when the platform
 * reads parcelled arrays.
 */
package com.hp.eprint.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an {@link InputBin} back from a parcel.
 */
final class InputBinCreator implements Parcelable.Creator<InputBin> {

    @Override
    public InputBin createFromParcel(Parcel source) {
        return new InputBin(source);
    }

    @Override
    public InputBin[] newArray(int size) {
        return new InputBin[size];
    }
}

/*
 * Rebuilds StringMap objects from a parcel. A class named in the parcel that cannot be loaded
 * surfaces as IllegalArgumentException, because Creator methods cannot throw checked exceptions.
 */
package com.hp.eprint.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a {@link StringMap} back from a parcel.
 */
final class StringMapCreator implements Parcelable.Creator<StringMap> {

    @Override
    public StringMap createFromParcel(Parcel source) {
        try {
            return new StringMap(source);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public StringMap[] newArray(int size) {
        return new StringMap[size];
    }
}

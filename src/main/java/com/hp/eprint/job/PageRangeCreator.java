/*
 * Builds PageRange objects through PageRange's parcel constructor and sizes arrays when the
 * platform reads parcelled arrays.
 */
package com.hp.eprint.job;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a {@link PageRange} back from a parcel.
 */
final class PageRangeCreator implements Parcelable.Creator<PageRange> {

    @Override
    public PageRange createFromParcel(Parcel source) {
        return new PageRange(source);
    }

    @Override
    public PageRange[] newArray(int size) {
        return new PageRange[size];
    }
}

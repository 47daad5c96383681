/*
 * Lets the platform restore PageRangePreference's saved state by building SavedState through its
 * parcel constructor and sizing arrays of it.
 */
package com.hp.eprint.job;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a {@link PageRangePreference.SavedState} back from a parcel.
 */
final class PageRangeSavedStateCreator implements Parcelable.Creator<PageRangePreference.SavedState> {

    @Override
    public PageRangePreference.SavedState createFromParcel(Parcel source) {
        return new PageRangePreference.SavedState(source);
    }

    @Override
    public PageRangePreference.SavedState[] newArray(int size) {
        return new PageRangePreference.SavedState[size];
    }
}

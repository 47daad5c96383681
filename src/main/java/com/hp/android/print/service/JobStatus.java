/*
 * Job states cross processes as their ordinal: writeToParcel writes the constant's position and
 * CREATOR reads it back as an index into values().
 */
package com.hp.android.print.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of a job in one of the print service's slots.
 */
public enum JobStatus implements Parcelable {
    /**
     * The order of these constants is the parcel format, so both sides must see the same order and
     * a new state belongs at the end.
     */
    QUEUED, PRINTING, FAILED;

    public static final Parcelable.Creator<JobStatus> CREATOR = new Parcelable.Creator<JobStatus>() {
        @Override
        public JobStatus createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public JobStatus[] newArray(int size) {
            return new JobStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}

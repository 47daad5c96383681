/*
 * Turns parcel data back into JobInfo objects through JobInfo's parcel constructor, and makes
 * typed arrays of them for the parcel machinery.
 */
package com.hp.android.print.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a {@link JobInfo} back from a parcel.
 */
final class JobInfoCreator implements Parcelable.Creator<JobInfo> {
    @Override
    public JobInfo createFromParcel(Parcel source) {
        return new JobInfo(source);
    }

    @Override
    public JobInfo[] newArray(int size) {
        return new JobInfo[size];
    }
}

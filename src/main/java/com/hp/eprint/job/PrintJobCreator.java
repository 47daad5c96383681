/*
 * Rebuilds PrintJob objects from a parcel. An UnknownHostException from the PrintJob constructor
 * surfaces as IllegalArgumentException, because Creator methods cannot throw checked exceptions.
 */
package com.hp.eprint.job;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.UnknownHostException;

/**
 * Reads a {@link PrintJob} back from a parcel.
 */
final class PrintJobCreator implements Parcelable.Creator<PrintJob> {

    @Override
    public PrintJob createFromParcel(Parcel source) {
        try {
            return new PrintJob(source);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public PrintJob[] newArray(int size) {
        return new PrintJob[size];
    }
}

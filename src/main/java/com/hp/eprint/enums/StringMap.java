/*
 * Holds an array of enum-constant/text pairs and moves it across an Android Parcel. Writing
 * records the constants' class name, the entry count, then each constant's ordinal and its text.
 * Reading resolves that class name to an EnumCreator through a static, synchronized cache keyed by
 * name, and rebuilds the pairs from the rest of the stream.
 */
package com.hp.eprint.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.eprint.local.operation.raster.EnumCreator;

import java.util.HashMap;
import java.util.Map;

public final class StringMap implements Parcelable {
    static final String TAG = EnumCreator.class.getSimpleName();
    private final EnumStringPair[] entries;
    private static Map cache = new HashMap();
    public static final Parcelable.Creator CREATOR;

    static {
        CREATOR = new StringMapCreator();
    }

    StringMap(Parcel parcel) throws ClassNotFoundException {
        this(parcel, ((byte) 0));
    }

    /**
     * Reads the header that writeToParcel writes, then reads count pairs; the array is filled from
     * its last slot down to slot 0.
     */
    private StringMap(Parcel parcel, byte unused) throws ClassNotFoundException {
        super();
        EnumCreator creator = StringMap.getCreator(parcel.readString());
        int count = parcel.readInt();
        EnumStringPair[] pairs = new EnumStringPair[count];
        int index = (count - 1);
        while (index >= 0) {
            pairs[index] = new EnumStringPair(creator.createFromParcel(parcel), parcel.readString());
            index--;
        }
        this.entries = pairs;
    }

    /**
     * Class.forName runs once per class name, and later calls reuse the cached creator. An unknown
     * name throws ClassNotFoundException and caches nothing.
     */
    private static synchronized EnumCreator getCreator(String className) throws ClassNotFoundException {
        EnumCreator creator = ((EnumCreator) cache.get(className));
        if (creator == null) {
            creator = new EnumCreator(Class.forName(className));
            cache.put(className, creator);
        }
        return creator;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The class name comes from the first entry, so entries must hold at least one pair.
        parcel.writeString(this.entries[0].constant.getClass().getName());
        parcel.writeInt(this.entries.length);
        EnumStringPair[] pairs = this.entries;
        int count = pairs.length;
        int index = 0;
        while (index < count) {
            EnumStringPair pair = pairs[index];
            parcel.writeInt(pair.constant.ordinal());
            parcel.writeString(pair.text);
            index++;
        }
    }
}

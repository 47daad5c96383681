package com.hp.mobileprint.cloud.eprint.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Created to construct enums from {@link Parcel}
 * 
 * @param <E>
 *            Enum
 */
public final class EnumCreator<E extends Enum<?> & Parcelable> implements Parcelable.Creator<E> {
    private final E[] mValues;
    private final Class<E> mClass;

    /**
     * Constructor
     * 
     * @param eClass
     *            Enum class
     * @throws IllegalArgumentException
     *             if eClass is null
     */
    public EnumCreator(Class<E> eClass) {
        if (eClass == null) {
            throw new IllegalArgumentException("eClass can not be null");
        }
        mClass = eClass;
        // The values are fetched once so every unparcel call reuses the same array.
        mValues = EnumUtil.getValues(eClass);
    }

    @Override
    public E createFromParcel(Parcel source) {
        // The int read here is used directly as an index into the values array, so the writer must
        // have written the constant's ordinal, and the enum's declared order must match on both
        // sides; an out-of-range value throws ArrayIndexOutOfBoundsException.
        return mValues[source.readInt()];
    }

    @SuppressWarnings("unchecked")
    @Override
    public E[] newArray(int size) {
        // Reflection is needed because a generic array of E cannot be created directly; the
        // runtime component type comes from the stored class.
        return (E[]) Array.newInstance(mClass, size);
    }

}

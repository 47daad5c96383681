package com.hp.mobileprint.cloud.eprint.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Creator for {@link Parcelable} {@link Enum} types
 * <p/>
 * Can be used to deserialize the ordinal values of any {@link Enum} class. These
 * enum classes must implement {@link Parcelable}.
 * <p/>
 * An {@link Enum} is expected in a {@link Parcel} as its {@link Enum#ordinal()}.
 *
 * @param <E> An {@link Enum} that implements {@link Parcelable}
 */
public final class EnumClassCreator<E extends Enum<?> & Parcelable> implements Parcelable.Creator {

    /** Target class for this {@link Parcelable.Creator} (must be declared {@link Parcelable}) */
    private final Class<E> enumClass;

    /** Cached {@link Enum} values of {@link #enumClass} (for fast access)
     * @see EnumValuesHelper#getEnumValues(Class) */
    private final E[] enumValues;


    /**
     * Create a new {@link Parcelable.Creator} for a {@link Parcelable} {@link Enum} class
     *
     * @param eClass
     *         the {@link Enum} class to handle
     *
     * @throws java.lang.IllegalArgumentException
     *         if {@code eClass} is null
     */
    public EnumClassCreator(final Class<E> eClass) {
        // Rejects null at once so a bad class fails here rather than at the first read.
        if (eClass == null) {
            throw new IllegalArgumentException("eClass can not be null");
        }
        enumClass = eClass;
        enumValues = EnumValuesHelper.getEnumValues(eClass);
    }

    /**
     * Read an {@link Enum} value from a {@link Parcel}.
     * <p/>
     * The {@link Enum#ordinal()} is read with {@link Parcel#readInt()}.
     * @param source the {@link Parcel} to read
     */
    public E readEnum(final Parcel source) {
        // The int read is used as an index into the declared constants; an out-of-range ordinal
        // throws ArrayIndexOutOfBoundsException.
        return enumValues[source.readInt()];
    }


    /**
     * Create a new typed array
     *
     * @param size
     *         the number of items
     *
     * @return a new array of {@link E}
     */
    public E[] newEnumArray(final int size) {
        // Array.newInstance gives an array of the real enum type, unlike a cast from Object[].
        return (E[])Array.newInstance(enumClass, size);
    }


    /*- implements Creator --------------------------------------------------*/

    @Override
    public E createFromParcel(final Parcel source) {
        return readEnum(source);
    }

    @Override
    public E[] newArray(final int size) {
        return newEnumArray(size);
    }

}

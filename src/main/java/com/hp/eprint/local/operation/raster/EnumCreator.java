package com.hp.eprint.local.operation.raster;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * You should only create instances of this class as static fields in your enum type
 * That way, reflection needed to get the enum values array will only be called once
 * <p>
 *     Example usage:<br>
 *     <code>
 *         private enum MyEnum implements Parcelable
 *         {
 *             E_0, E_1;
 *
 *             public static final Creator<MyEnum> CREATOR = new EnumCreator<MyEnum>(MyEnum.class);
 *         }
 *     </code>
 * </p>
 */

public final class EnumCreator<E extends Enum<E> & Parcelable> implements Parcelable.Creator<E> {
    /**
     * Enum class, kept only so newArray can build a typed array.
     */
    private final Class<E> mClass;
    /**
     * Constants in ordinal order, fetched once here rather than on every parcel read.
     */
    private final E[] mValues;

    /**
     * Constructor
     * @param eClass the enum's class type. Must be the same type as the enum extending this Creator<br>
     * (my bad. Java does not allow me to get the Class from {@code <E extends Enum<E>>}</br>
     * @throws IllegalArgumentException if eClass is null
     */
    public EnumCreator(final Class<E> eClass) {
        if (eClass == null) {
            throw new IllegalArgumentException("eClass can not be null");
        }

        mClass = eClass;
        mValues = EnumUtil.getValues(eClass);
    }

    @SuppressWarnings("unchecked") //avoid warning for casting new array
    @Override
    public E[] newArray(final int size) {
        return (E[])Array.newInstance(mClass, size);
    }

    @Override
    public E createFromParcel(final Parcel source) {
        // The parcel must hold the ordinal as an int. An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return mValues[source.readInt()];
    }
}

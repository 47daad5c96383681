package com.hp.mobileprint.cloud.eprint.enums;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Immutable map that uses an {@link Enum} as key and stores a {@link String} value
 * <p/>
 * A {@link StringMap} can efficiently be passed {@link Parcelable}.
 */
public final class StringMap<E extends Enum<? super E> & Parcelable> implements Parcelable {

    /** Debug tag */
    private static final String TAG = EnumClassCreator.class.getSimpleName();

    /** {@link Enum} class cache */
    private static Map<String, EnumClassCreator<?>> classCache = new HashMap<>();

    /** Entries (must be sorted in order of value for binary search) */
    private final ValueEntry<E>[] entries;


    /**
     * Immutable single Key-Value entry
     */
    public static final class ValueEntry<E extends Enum<? super E> & Parcelable>
            implements Comparable {

        /** Enum value */
        public final E value;

        /** String name */
        public final String name;


        /**
         * Constructs a new immutable entry
         *
         * @param value
         *         the {@link Enum} value representing the key
         * @param name
         *         the {@link String} representing the value
         */
        public ValueEntry(final E value, final String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Compare the {@link Enum} value (key) part only
         *
         * @param another
         *         the {@link ValueEntry} to compare with
         *
         * @return see {@link Enum#compareTo(Enum)}
         */
        public int compareValue(@NonNull final ValueEntry<E> another) {
            return ((Comparable) value).compareTo(another.value);
        }


        @Override
        public int compareTo(@NonNull final Object another) {
            return compareValue((ValueEntry<E>)another);
        }

    } /* end class ValueEntry */


    /**
     * Create a new immutable map
     * <p/>
     * The passed entries must not be modified. Duplicate keys are not allowed.
     *
     * @param entries
     *         the {@link ValueEntry} to store
     */
    public StringMap(final ValueEntry<E>[] entries) {
        // Sorting here makes the caller's array the backing store, so it must not be changed
        // afterwards or the binary search in getValue breaks.
        Arrays.sort(entries);
        this.entries = entries;
    }

    /**
     * Builds a map where each enum constant's value is its own name(), so getValue(X) returns "X".
     */
    public StringMap(final E[] values) {
        final ValueEntry<E>[] entries = new ValueEntry[values.length];
        for (int i = entries.length; --i >= 0; ) {
            final E e = values[i];
            entries[i] = new ValueEntry<E>(e, e.name());
        }
        // Entries are sorted by ordinal because ValueEntry compares enum values, which is the
        // order getValue relies on.
        Arrays.sort(entries);
        this.entries = entries;
    }

    /**
     * Lookup or create an {@link EnumClassCreator} for the specified class name
     *
     * @param className
     *         name of the {@link Enum} class to lookup
     *
     * @return a new or cached {@link EnumClassCreator} to handle the specified class
     */
    private static synchronized EnumClassCreator<?> loadEnumClass(final String className)
            throws ClassNotFoundException {
        EnumClassCreator<?> classCreator = classCache.get(className);
        if (classCreator == null) {
            // The class name comes from the Parcel; an unknown name throws ClassNotFoundException,
            // which CREATOR logs and turns into null.
            final Class<? extends Enum> enumClass = (Class<? extends Enum>)Class.forName(className);
            classCreator = new EnumClassCreator(enumClass);
            classCache.put(className, classCreator);
        }
        return classCreator;
    }

    /**
     * Fetch a value (name) for an {@link Enum} key (value)
     *
     * @param key
     *         the {@link Enum} value representing the key
     *
     * @return the {@link String} representing the value
     */
    public String getValue(final E key) {
        // Binary search over entries sorted by enum ordinal; an empty map gives high = -1 and
        // returns null at once.
        final int length = entries.length;
        int low = 0;
        int high = length - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final ValueEntry<E> midItem = entries[mid];
            // A null entry or null key slot counts as greater than the key, so the search moves
            // left past it.
            final int compared = midItem == null || midItem.value == null
                    ? 1 : ((Comparable) midItem.value).compareTo(key);

            if (compared < 0) {
                low = mid + 1;
            } else if (compared > 0) {
                high = mid - 1;
            } else {
                return midItem.name; // key found
            }
        }
        // Null means the key is absent; requireValue turns this into NoSuchElementException.
        return null;
    }

    /**
     * Fetch the values for all supported Keys (values)
     *
     * @return the {@link Enum} values that can be used as keys
     */
    public E[] getKeys() {
        // The array's runtime type is the concrete enum array type taken from the first entry.
        final E[] values = (E[])Array.newInstance(entries.length > 0
                ? entries[0].value.getDeclaringClass() : Enum.class, entries.length);
        for (int i = values.length; --i >= 0; ) {
            values[i] = entries[i].value;
        }
        return values;
    }

    /**
     * Fetch a value (name) for an {@link Enum} key (value) or abort if it does not exist
     *
     * @param key
     *         the {@link Enum} value representing the key
     *
     * @return the {@link String} representing the value
     *
     * @throws java.util.NoSuchElementException
     *         if the specified key is not present in the map
     */
    public String requireValue(E key) {
        final String name = getValue(key);
        if (name == null) {
            throw new NoSuchElementException("Value not present: " + key);
        }
        return name;
    }


    /**
     * Implements {@link Parcelable#CREATOR}
     */
    public static final Creator<StringMap> CREATOR = new Creator<StringMap>() {

        // Returns null instead of throwing when the enum class named in the Parcel cannot be
        // loaded.
        public StringMap readStringMap(final Parcel source) {
            try {
                return new StringMap(source);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "CREATOR:", e);
            }
            return null;
        }

        public StringMap[] newStringMapArray(final int size) {
            return new StringMap[size];
        }

        @Override
        public StringMap createFromParcel(final Parcel source) {
            return readStringMap(source);
        }

        @Override
        public StringMap[] newArray(final int size) {
            return newStringMapArray(size);
        }

    };

    /**
     * Construct a new instance from the data contained in a {@link Parcel}.
     * <p/>
     * Use {@link #CREATOR} to construct all supported types.
     *
     * @param src
     *         the {@link Parcel} to read
     */
    private StringMap(final Parcel src) throws ClassNotFoundException {
        final int size;
        final EnumClassCreator<?> valueCreator;

        // Read order must match writeToParcel: class name, count, then ordinal and name per entry.
        valueCreator = loadEnumClass(src.readString());
        size = src.readInt();

        final ValueEntry<E>[] entries = new ValueEntry[size];
        // Entries are filled in the written order, so the sorted order needed by getValue is kept.
        for (int i = 0; i < size; i++) {
            entries[i] = new ValueEntry<E>((E)valueCreator.readEnum(src), src.readString());
        }
        this.entries = entries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dst, final int flags) {
        final ValueEntry<E>[] entries = this.entries;
        final int size = entries.length;

        // The class name is taken from the first entry, so an empty map throws
        // ArrayIndexOutOfBoundsException here.
        dst.writeString(entries[0].value.getClass().getName());
        dst.writeInt(size);

        for (int i = 0; i < size; i++) {
            dst.writeInt(entries[i].value.ordinal());
            dst.writeString(entries[i].name);
        }
    }

}

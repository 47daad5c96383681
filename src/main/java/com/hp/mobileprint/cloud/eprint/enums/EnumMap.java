package com.hp.mobileprint.cloud.eprint.enums;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * When an EnumMap is constructed, it extracts the enum values and builds a sorted array of key
 * (name) value pairs. Can be used for quick lookups/conversions from case-insensitive Strings to
 * Enums.
 * 
 * The {@link EnumMap#get} method also acts on the key (name) value pair array.
 * 
 * Enum names and values must remain constant over the life of the EnumMap.
 * 
 * 
 * @param <E>
 *            Enum type
 */
public final class EnumMap<E extends Enum<? super E>> {
    /**
     * @param <E>
     *            Enum type
     */
    public static final class NameValue<E extends Enum<? super E>> implements Comparable<NameValue<E>> {
        public final String mName;
        public final E mValue;

        public NameValue(String aName, E aValue) {
            mName = aName;
            mValue = aValue;
        }

        @Override
        public int compareTo(NameValue<E> aEntry) {
            return (mName.compareToIgnoreCase(aEntry.mName));
        }
    }

    private final NameValue<E>[] mNameValues;

    @SuppressWarnings("unchecked")
    public EnumMap(E[] aEnumValues) {
        int i = aEnumValues.length;
        NameValue<E> nameValues[] = new NameValue[i];
        while (--i >= 0) {
            nameValues[i] = new NameValue<E>(aEnumValues[i].name(), aEnumValues[i]);
        }
        // Sorting uses compareTo, which ignores case just as find does, so the binary search order
        // agrees with the sort order.
        Arrays.sort(nameValues);
        mNameValues = nameValues;
    }

    public EnumMap(NameValue<E>[] aSortedNameValues) {
        // The array passed in is sorted in place and kept without copying, so the caller's array
        // is reordered and later changes to it affect this map.
        Arrays.sort(aSortedNameValues);
        mNameValues = aSortedNameValues;
    }

    /**
     * Uses a binary search to seek a name value pair from an array.
     * 
     * @param aName
     *            The name (e.g., "com" or "Romania"). May be empty.
     * @return Enum value of n or null if not found.
     */
    public E find(String aName) {
        // An empty map gives high = -1, so the loop is skipped and null is returned.
        NameValue<E> keyValues[] = mNameValues;
        int low = 0;
        int high = keyValues.length - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int middle = (low + high) >>> 1;
            NameValue<E> enumValue = keyValues[middle];
            // The search relies on the array being sorted with the same case-insensitive order
            // used here.
            int result = enumValue.mName.compareToIgnoreCase(aName);
            if (result < 0) {
                low = middle + 1;
            } else if (result > 0) {
                high = middle - 1;
            } else {
                return (enumValue.mValue);
            }
        }
        return (null);
    }

    /**
     * Uses a binary search to seek a name value pair from an array.
     * 
     * @param aName
     *            The name (e.g., "com" or "Romania"). Must not be empty.
     * @return Enum value of n
     * @throws NoSuchElementException
     *             if n not present
     * 
     */
    public E get(String aName) {
        // Because find returns null when nothing matches, a missing name becomes an exception here
        // instead.
        E result = find(aName);
        if (result == null) {
            throw new NoSuchElementException("Value not present: " + aName);
        }
        return (result);
    }
}

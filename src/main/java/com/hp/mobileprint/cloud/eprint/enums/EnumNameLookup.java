package com.hp.mobileprint.cloud.eprint.enums;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Case-insensitive name-to-enum lookup over entries kept sorted by name.
 */
public final class EnumNameLookup<E extends Enum<? super E>> {


    public final static class NameEntry<E extends Enum<? super E>> implements Comparable {
        /**
         * Enum name
         */
        public final String name;

        /**
         * Enum value
         */
        public final E value;


        /**
         * Constructs a new immutable entry
         *
         * @param name
         *         the {@link String} representing the key
         * @param value
         *         the {@link Enum} value
         */
        public NameEntry(final String name, final E value) {
            this.name = name;
            this.value = value;
        }


        /**
         * Compare the name (key) part only, ignoring case as findIgnoreCase does
         *
         * @param another the {@link NameEntry} to compare with
         * @return result of {@code compare < 0, == 0, > 0}
         */
        public int compareName(final NameEntry<E> another) {
            return name.compareToIgnoreCase(another.name);
        }


        @Override
        public int compareTo(final Object another) {
            return compareName((NameEntry<E>)another);
        }

    } /* end class NameEntry */

    private final NameEntry<E>[] entries;


    public EnumNameLookup(final NameEntry<E>[] entries) {
        // Sorts the caller's array in place and keeps it; it must stay unchanged for the binary
        // search.
        Arrays.sort(entries);
        this.entries = entries;
    }


    @SuppressWarnings("unchecked")
    public EnumNameLookup(final E[] values) {
        final NameEntry<E>[] entries = new NameEntry[values.length];
        for (int i = entries.length; --i >= 0; ) {
            final E e = values[i];
            entries[i] = new NameEntry<E>(e.name(), e);
        }
        // The sort ignores case, matching the order findIgnoreCase expects.
        Arrays.sort(entries);
        this.entries = entries;
    }


    public E findIgnoreCase(final String key) {
        final NameEntry<E>[] entries = this.entries;
        final int length = entries.length;
        int low = 0;
        int high = length - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final NameEntry<E> midItem = entries[mid];
            // A null key throws NullPointerException from compareToIgnoreCase.
            final int compared = midItem.name.compareToIgnoreCase(key);

            if (compared < 0) {
                low = mid + 1;
            } else if (compared > 0) {
                high = mid - 1;
            } else {
                return midItem.value; // key found
            }
        }
        // Null when no name matches; requireByName turns this into NoSuchElementException.
        return null;
    }


    /**
     * Fetch the {@link Enum} value for a name or abort if it does not exist
     *
     * @param name the {@link String} representing the key
     * @return the {@link Enum} value for the name
     * @throws java.util.NoSuchElementException
     *         if the specified key is not present in the map
     */
    public E requireByName(String name) {
        final E value = findIgnoreCase(name);
        if (value == null) {
            throw new NoSuchElementException("Value not present: " + name);
        }
        return value;
    }


} /* end class EnumNameLookup */

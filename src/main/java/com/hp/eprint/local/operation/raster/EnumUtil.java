package com.hp.eprint.local.operation.raster;

import java.lang.reflect.Field;

/**
 * Utility functions for getting the values within and enum type
 */

public final class EnumUtil {
    /**
     * Get the list of values an enum type <E>
     * <p></p>
     * Reads the compiler generated values array through reflection and falls back to
     * {@code getEnumConstants()} if that fails.
     * @param eClass The enum class returned from the {@code getClass()} method
     * @return the values of the enum type
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<?>> E[] getValues(final Class<E> eClass) {
        E[] result;

        try {
            // The field name is the one some compilers give the hidden values array. Other
            // toolchains lack it, which triggers the fallback.
            final Field f = eClass.getDeclaredField("ENUM$VALUES");
            f.setAccessible(true);

            // This returns the enum's own array rather than a copy, so callers must not modify it.
            result = (E[])f.get(null);
        } catch (final Exception e) {
            // Any reflection failure lands here. The result is null if eClass is not an enum.
            result = eClass.getEnumConstants();
        }

        return result;
    }
}

package com.hp.mobileprint.cloud.eprint.enums;

import java.lang.reflect.Field;

/**
 * Provides methods common to enum operations
 * <p>
 * Until the development of better techniques, this is a pretty convenient call
 * {@link EnumUtil#getValues(Class)}.Another convenient call is the
 * {@link EnumMap} which can be used to provide a quick way to find enums by name.
 * </p>
 */
public final class EnumUtil {
    /**
     * Obtains the values associated with the specified enum class.
     * 
     * @param eClass
     *            Class of Enum
     * @param <E>
     *            enum
     * @return Object array but base class is the enum class. The class may be
     *         interrogated for the actual base class.
     */
    public static <E extends Enum<?>> E[] getValues(Class<E> eClass) {
        E[] enums;

        try {
            // This first tries the compiler-generated static values array by reflection, which
            // avoids the copy that getEnumConstants makes on every call; the returned array is
            // then shared, and callers must not modify it.
            Field ff = eClass.getDeclaredField("ENUM$VALUES");
            ff.setAccessible(true);
            enums = (E[]) ff.get(null);
        } catch (Exception ex) {
            // if this doesn't work we'll have to take the slow path..
            enums = eClass.getEnumConstants();
        }
        return enums;
    }
}

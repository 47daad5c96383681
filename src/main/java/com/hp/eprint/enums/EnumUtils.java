/*
 * Static-only helper with a private constructor. Both methods delegate to EnumUtil.getValues, so
 * they return the same result for the same class.
 */
package com.hp.eprint.enums;

import com.hp.eprint.local.operation.raster.EnumUtil;

/**
 * The constants of an enum type, read once through {@link EnumUtil}.
 */
public final class EnumUtils {

    private EnumUtils() {
    }

    public static <E extends Enum<?>> E[] getValues(Class<E> enumClass) {
        return EnumUtil.getValues(enumClass);
    }

    public static <E extends Enum<?>> E[] getConstants(Class<E> enumClass) {
        return EnumUtil.getValues(enumClass);
    }
}

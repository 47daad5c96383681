/*
 * Reports whether a collection has at least one element, treating null as empty.
 */
package com.hp.android.print.utils;

import android.support.annotation.Nullable;

import java.util.Collection;

public final class CollectionUtils {
    public static <T> boolean isNotEmpty(@Nullable Collection<T> c) {
        return c != null && !c.isEmpty();
    }
}

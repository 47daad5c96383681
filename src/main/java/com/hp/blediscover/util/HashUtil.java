/*
 * Null-tolerant hashing and equality helpers for equals and hashCode implementations.
 */
package com.hp.blediscover.util;

public class HashUtil {
    public static int hash(int base, Object... components) {
        for (Object component : components) {
            // Null components are skipped, so with base 17 the string "x" (hash 120) gives
            // 23*17+120 = 511.
            base = component != null ? 23 * base + component.hashCode() : base;
        }
        return base;
    }

    public static int hash(Object... components) {
        return hash(17, components);
    }

    public static boolean equal(Object lhs, Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }
}

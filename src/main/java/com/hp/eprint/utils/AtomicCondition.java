/*
 * A one-way flag implementing Condition: it starts false, set() makes it true for good, and the
 * AtomicBoolean makes the change visible across threads; check treats a null condition as not set.
 */
package com.hp.eprint.utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Atomic condition.
 */
public final class AtomicCondition implements Condition {

    /**
     * Return true if condition is set.
     *
     * @param condition the condition to check
     * @return true if condition is satisfied
     */
    public static boolean check(Condition condition) {
        return condition != null && condition.isSet();
    }

    /**
     * Flag to be set.
     */
    private final AtomicBoolean flag = new AtomicBoolean(false);

    @Override
    public final boolean isSet() {
        return flag.get();
    }

    /**
     * Set the condition to true.
     */
    public final void set() {
        flag.set(true);
    }

}

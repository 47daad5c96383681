package com.hp.eprint.utils;

/**
 * Condition variable. Provides abstraction to both future tasks and atomic conditions.
 */
@SuppressWarnings("PublicInnerClass")
public interface Condition {

    /**
     * Test to see if the condition has been met.
     *
     * @return true if satisfied
     */
    boolean isSet();

}

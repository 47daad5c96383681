/*
 * Supplies the current time in milliseconds through the SYSTEM instance, which now and
 * elapsedSince read on every call.
 */
package com.hp.blediscover.util;

public abstract class Clock {
    /**
     * System.currentTimeMillis
     */
    public static Clock SYSTEM = new Clock() {
        @Override
        public long read() {
            return System.currentTimeMillis();
        }
    };

    public static long elapsedSince(long time) {
        return now() - time;
    }

    public static long now() {
        return SYSTEM.read();
    }

    abstract long read();
}

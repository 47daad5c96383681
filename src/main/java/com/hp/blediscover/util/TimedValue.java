/*
 * Pairs a value with the millisecond time it was recorded, so holders can compute its age against
 * any later time.
 */
package com.hp.blediscover.util;

import java.util.Comparator;

/**
 * A value with an age.
 */
public class TimedValue<V> {
    private final V value;
    private final long time;

    public TimedValue(V value, long time) {
        this.value = value;
        this.time = time;
    }

    /**
     * Orders by the wrapped values' natural order; timestamps play no part.
     */
    public static <V extends Comparable<V>> Comparator<TimedValue<V>> valueComparator(Class<V> clazz) {
        return new Comparator<TimedValue<V>>() {
            @Override
            public int compare(TimedValue<V> lhs, TimedValue<V> rhs) {
                return lhs.getValue().compareTo(rhs.getValue());
            }
        };
    }

    /**
     * A time before the recorded one gives a negative age, e.g. ageAt(900) on a value stamped 1000
     * is -100.
     */
    public long ageAt(long when) {
        return when - time;
    }

    public V getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "TV(at=" + time + " value=" + value + ")";
    }
}

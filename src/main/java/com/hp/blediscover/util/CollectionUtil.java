/*
 * Small generic helpers that take, filter, fold and remove collection elements through their
 * iterators.
 */
package com.hp.blediscover.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class CollectionUtil {
    public interface Predicate<V> {
        boolean test(V input);
    }

    public interface Combiner<V> {
        V combine(V a, V b);
    }

    /**
     * Throws NoSuchElementException on an empty set; which element comes back depends on the set's
     * iteration order.
     */
    public static <V> V first(Set<V> set) {
        return set.iterator().next();
    }

    public static <V, C extends Collection<V>> void retainIf(C set, Predicate<V> test) {
        Iterator<V> i = set.iterator();
        while (i.hasNext()) {
            if (!test.test(i.next())) {
                i.remove();
            }
        }
    }

    /**
     * A null seed is replaced by the first element and a null collection returns the seed, so
     * reducing [2, 3, 4] from null with addition gives 2, then 5, then 9.
     */
    public static <V> V reduce(Collection<V> collection, V accumulatedValue, Combiner<V> combiner) {
        if (collection != null) {
            for (V v : collection) {
                if (accumulatedValue == null) {
                    accumulatedValue = v;
                } else {
                    accumulatedValue = combiner.combine(accumulatedValue, v);
                }
            }
        }

        return accumulatedValue;
    }

    public static <V> V pop(Set<V> set) {
        Iterator<V> it = set.iterator();
        V r = it.next();
        it.remove();
        return r;
    }
}

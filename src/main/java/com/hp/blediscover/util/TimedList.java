/*
 * Wraps each added value in a TimedValue stamped with Clock.now() and ages entries out lazily:
 * size() and iteration drop entries whose age has reached the TTL, while get, set and remove
 * address the raw backing list by index.
 */
package com.hp.blediscover.util;

import android.support.annotation.NonNull;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list where objects fall out of the list after some time to live (TTL).
 * From the list interface you add untimed values and get untimed values.
 */
public class TimedList<V> extends AbstractList<V> {
    private final List<TimedValue<V>> entries = new ArrayList<>();

    /**
     * Maximum duration in milliseconds that the item should live in the list.
     */
    private long ttl;

    public TimedList(long ttl) {
        this.ttl = ttl;
    }

    /**
     * The comparison is strict: with a TTL of 1000, an entry added at 5000 is fresh at 5999 and
     * stale from 6000.
     */
    private boolean isFresh(TimedValue<V> v, long now) {
        return v.ageAt(now) < ttl;
    }

    /**
     * Exposes the backing list itself, with stale entries still present until pruned.
     */
    public List<TimedValue<V>> getEntries() {
        return entries;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    @Override
    public void add(int index, V object) {
        entries.add(index, new TimedValue<>(object, Clock.now()));
        modCount++;
    }

    @Override
    public V get(int index) {
        // No age check here, so an index counts stale entries that size() or iteration has not yet
        // removed.
        return entries.get(index).getValue();
    }

    @NonNull
    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            final Iterator<TimedValue<V>> source = entries.iterator();
            TimedValue<V> pending;

            @Override
            public boolean hasNext() {
                // The time is read once per call, so every entry in one scan is judged against the
                // same instant.
                long now = Clock.now();

                while (pending == null) {
                    if (!source.hasNext()) {
                        return false;
                    }

                    pending = source.next();

                    if (!isFresh(pending, now)) {
                        source.remove();
                        pending = null;
                    }
                }

                return true;
            }

            @Override
            public V next() {
                V next = null;
                if (hasNext()) {
                    next = pending.getValue();
                    pending = null;
                }
                return next;
            }

            @Override
            public void remove() {
                // Removes from the backing list, not just the view.
                source.remove();
            }
        };
    }

    @Override
    public V remove(int index) {
        V r = entries.remove(index).getValue();
        modCount++;
        return r;
    }

    @Override
    public V set(int index, V object) {
        // Restamps the entry, so replacing a value resets its age.
        return entries.set(index, new TimedValue<>(object, Clock.now())).getValue();
    }

    @Override
    public int size() {
        // Age out first.
        long now = Clock.now();

        // Walking backward keeps the remaining indices valid as stale entries are removed.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (!isFresh(entries.get(i), now)) {
                entries.remove(i);
            }
        }

        return entries.size();
    }
}

/*
 * Map whose values expire after a TTL: put stamps each value with Clock.now() and putTimed keeps a
 * caller-given time, while get, the entry-set iterator and its size() check age against the TTL on
 * access and delete stale entries as they find them. Methods that AbstractMap builds on the entry
 * set, such as containsKey, keySet and isEmpty, therefore see only fresh entries.
 */
package com.hp.blediscover.util;

import android.support.annotation.NonNull;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TimedMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, TimedValue<V>> entries = new HashMap<>();
    private long ttl;

    public TimedMap(long ttl) {
        this.ttl = ttl;
    }

    /**
     * Returns -1 for an absent key; a present but stale entry still reports its age and is not
     * removed.
     */
    public long ageOf(K key) {
        TimedValue<V> v = entries.get(key);
        return v == null ? -1 : v.ageAt(Clock.now());
    }

    /**
     * Raw backing map, including stale entries not yet pruned; JsonStore writes from it.
     */
    public Map<K, TimedValue<V>> getEntries() {
        return entries;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public void putTimed(K key, TimedValue<V> value) {
        entries.put(key, value);
    }

    @NonNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @NonNull
            @Override
            public Iterator<Entry<K, V>> iterator() {
                final Iterator<Map.Entry<K, TimedValue<V>>> source = entries.entrySet().iterator();

                return new Iterator<Entry<K, V>>() {
                    Entry<K, V> nextEntry;

                    // Pulls the buffered entry and clears the slot; once no fresh entry remains it
                    // yields null.
                    public Entry<K, V> takeNext() {
                        Entry<K, V> r = null;
                        if (hasNext()) {
                            r = nextEntry;
                            nextEntry = null;
                        }
                        return r;
                    }

                    @Override
                    public boolean hasNext() {
                        long now = Clock.now();
                        while (nextEntry == null && source.hasNext()) {
                            Map.Entry<K, TimedValue<V>> raw = source.next();
                            TimedValue<V> v = raw.getValue();
                            if (v.ageAt(now) < ttl) {
                                // Entries are immutable snapshots, so setValue on them throws and
                                // the map cannot be changed through them.
                                nextEntry = new SimpleImmutableEntry<>(raw.getKey(), v.getValue());
                            } else {
                                source.remove();
                            }
                        }
                        return nextEntry != null;
                    }

                    @Override
                    public Entry<K, V> next() {
                        return takeNext();
                    }

                    @Override
                    public void remove() {
                        source.remove();
                    }
                };
            }

            @Override
            public int size() {
                long now = Clock.now();
                Iterator<TimedValue<V>> iterator = entries.values().iterator();
                int size = 0;

                while (iterator.hasNext()) {
                    if (iterator.next().ageAt(now) < ttl) {
                        size++;
                    } else {
                        iterator.remove();
                    }
                }
                return size;
            }
        };
    }

    @Override
    public V get(Object key) {
        long now = Clock.now();

        TimedValue<V> tv = entries.get(key);

        if (tv == null) {
            return null;
        } else if (tv.ageAt(now) < ttl) {
            return tv.getValue();
        } else {
            //noinspection SuspiciousMethodCalls
            entries.remove(key);
            return null;
        }
    }

    @Override
    public V put(K key, V value) {
        // The old value comes back even when it had already expired.
        TimedValue<V> old = entries.put(key, new TimedValue<>(value, Clock.now()));
        return old != null ? old.getValue() : null;
    }
}

/*
 * A bounded least-recently-used cache that builds missing values through the subclass's create and
 * reports each evicted value through onEntryRemoved, so a subclass can release what the value
 * held. get is the only public entry point and is synchronized, so create and onEntryRemoved both
 * run while the cache's lock is held.
 */
package com.renlenex.animator.drawing.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most a given number of values, creating them on demand. When full, the value used
 * longest ago is dropped and passed to onEntryRemoved.
 */
public abstract class ObjectCache<K, V> {
    private final int size;
    private final LinkedHashMap<K, V> entries;

    public ObjectCache(int size) {
        this.size = size;
        // Access order: every get moves the entry to the end, so the first entry is the one used
        // longest ago.
        this.entries = new LinkedHashMap<>(size + 1, 0.75f, true);
    }

    /**
     * Builds the value for a key not in the cache, or returns null if there is none.
     */
    public abstract V create(K key);

    /**
     * Called with each value dropped from the cache.
     */
    public abstract void onEntryRemoved(K key, V value);

    /**
     * The cached value, or a newly created one. A null from create is returned without being
     * cached.
     */
    public synchronized V get(K key) {
        V value = entries.get(key);
        if (value == null) {
            value = create(key);
            if (value != null) {
                entries.put(key, value);
                // Trimming after the put means that a cache of size 2 holding A and B briefly
                // holds three entries when C is created, then drops whichever of A and B was read
                // longest ago.
                trim();
            }
        }
        return value;
    }

    private void trim() {
        Iterator<Map.Entry<K, V>> iterator = entries.entrySet().iterator();
        // Entries come out in access order, so the eldest goes first; with a size of 0 even the
        // value just created is evicted, though get still returns it.
        while (entries.size() > size) {
            Map.Entry<K, V> eldest = iterator.next();
            iterator.remove();
            onEntryRemoved(eldest.getKey(), eldest.getValue());
        }
    }
}

/*
 * Keeps a per-key occurrence tally on top of a HashMap, so keys never counted have no entry.
 */
package com.evvera.android.utils.counter;

import java.util.HashMap;
import java.util.Iterator;

public class Counter<K> extends HashMap<K, Integer> {
    public void increment(K key) {
        if (get(key) == null) {
            put(key, 1);
        } else {
            put(key, get(key) + 1);
        }
    }

    public int getCount(K key) {
        // A key with no entry reads as zero instead of null.
        return get(key) == null ? 0 : get(key);
    }

    public Iterator<K> iterator() {
        return this.keySet().iterator();
    }
}

package BelriVel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small synchronized cache of computed results that drops the least recently used entry beyond its capacity.
 */
public class ResultCache<K, V> {
    private static final int CAPACITY = 256;

    private final LinkedHashMap<K, V> entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > CAPACITY;
        }
    };

    /**
     * Puts the cached value of the key in out[0] and tells whether there was one.
     */
    public synchronized boolean lookup(K key, V[] out) {
        if (!entries.containsKey(key))
            return false;
        out[0] = entries.get(key);
        return true;
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }
}

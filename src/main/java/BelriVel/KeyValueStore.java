package BelriVel;

/**
 * Storage interface to keep the key-value pairs.
 */
interface KeyValueStore {

    /**
     * Returns the key for a given position.
     * @param id the key position.
     * @return the key at the given position.
     */
    String keyAt(int id);


    /**
     * Returns a value by a given key.
     * @param key the key to fetch the value for.
     * @return the stored bytes.
     */
    byte[] get(String key);


    /**
     * Sets the value by a given key.
     * @param key the key value.
     * @param value the value to store.
     */
    void put(String key, byte[] value);
}

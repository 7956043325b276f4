/* Stand-in for Create, which cannot be had here: only what WWPG calls, written from its callers. */
package com.simibubi.create.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values registered for keys, one value a key. */
public class SimpleRegistry<K, V> {
    private final Map<K, V> values = new ConcurrentHashMap<>();

    public static <K, V> SimpleRegistry<K, V> create() { return new SimpleRegistry<>(); }

    /** The value for the key, or null. */
    public V get(K key) { return values.get(key); }

    public void register(K key, V value) {
        if (values.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Already registered: " + key);
    }
}

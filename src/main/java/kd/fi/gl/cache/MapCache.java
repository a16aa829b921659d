/*
 * A memoizing map: get returns the held value for a key, or computes it with the loader on first
 * use and keeps it in the given map. A loader result of null is not kept.
 */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.function.Function;

public class MapCache<K, V> {
    private final Map<K, V> map;
    private final Function<K, V> loader;

    public MapCache(Map<K, V> map, Function<K, V> loader) {
        this.map = map;
        this.loader = loader;
    }

    public V get(K key) {
        return map.computeIfAbsent(key, loader);
    }
}

/*
 * The general ledger's local cache: values kept in this process under string keys, shared by all
 * requests, until they are replaced. Putting null removes the key.
 */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class LocalCacheHelper {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private LocalCacheHelper() {
    }

    /** The value under the key, or null when there is none. */
    public static <T> T get(String key, Class<T> type) {
        return type.cast(CACHE.get(key));
    }

    /** The value under the key, made by the supplier and kept when there is none. */
    public static <T> T getIfAbsent(String key, Class<T> type, Supplier<? extends T> supplier) {
        return type.cast(CACHE.computeIfAbsent(key, k -> supplier.get()));
    }

    public static void put(String key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}

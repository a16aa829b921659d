/* Stand-in for the accounting-integration module's local cache: an in-process map from key to value. */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheHelper {
    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    /** The cached value, or null when there is none or it is not of the given type. */
    public static Object get(LocalCacheKey key, Class<?> type) {
        Object value = CACHE.get(key);
        return type.isInstance(value) ? value : null;
    }

    public static void put(LocalCacheKey key, Object value) {
        CACHE.put(key, value);
    }
}

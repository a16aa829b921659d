/* Stand-in for the host platform's thread cache: a map per thread, cleared by the operation engine after each top-level operation. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) MAP.get().get(key);
    }

    /** The cached value, first computed by the supplier and kept when the key has none. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        return (T) MAP.get().computeIfAbsent(key, k -> supplier.get());
    }

    public static void put(Object key, Object value) {
        MAP.get().put(key, value);
    }

    public static void remove(Object key) {
        MAP.get().remove(key);
    }

    public static void clear() {
        MAP.get().clear();
    }
}

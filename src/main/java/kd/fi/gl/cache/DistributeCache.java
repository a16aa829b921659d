/* A distributed cache of the general ledger: values under string keys, shared by all requests; here in this process. */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void remove(String key) {
        values.remove(key);
    }

    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}

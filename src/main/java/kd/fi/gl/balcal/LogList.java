/*
 * Logs by their key: a log added under a key that is already there is summed into the log held
 * for it.
 */
package kd.fi.gl.balcal;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogList {

    private final Map<Key, Log> data = new LinkedHashMap<>();

    public void add(Key key, Log log) {
        Log held = data.get(key);
        if (held == null) {
            data.put(key, log);
        } else {
            held.add(log);
        }
    }

    public void add(LogList other) {
        other.data.forEach(this::add);
    }

    @SuppressWarnings("unchecked")
    public <K extends Key, V extends Log> Map<K, V> getData() {
        return (Map<K, V>) data;
    }

    public int size() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void clear() {
        data.clear();
    }
}

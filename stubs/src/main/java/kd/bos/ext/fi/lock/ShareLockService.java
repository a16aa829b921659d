/*
 * Stand-in for the finance extension's share-lock service: in-process locks that really exclude.
 * Per key, any number of shared holders or one exclusive holder. requireLock does not wait: it
 * grants the lock or refuses it at once. A holder that is not released within its lease (seconds)
 * no longer counts.
 */
package kd.bos.ext.fi.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareLockService {
    /** Key -> the holders' lease ends (millis); an exclusive holder is the only one of its key. */
    private static final Map<String, List<long[]>> HOLDERS = new HashMap<>();
    private static final Map<String, Boolean> EXCLUSIVE = new HashMap<>();

    public static ShareLockResult requireLock(String key, boolean shared, int seconds) {
        synchronized (HOLDERS) {
            long now = System.currentTimeMillis();
            List<long[]> holders = HOLDERS.computeIfAbsent(key, k -> new ArrayList<>());
            holders.removeIf(h -> h[0] < now);
            if (holders.isEmpty()) {
                EXCLUSIVE.remove(key);
            }
            boolean granted = shared ? !EXCLUSIVE.getOrDefault(key, false) : holders.isEmpty();
            if (!granted) {
                return new ShareLockResult(key, false, null);
            }
            long[] holder = {now + seconds * 1000L};
            holders.add(holder);
            EXCLUSIVE.put(key, !shared);
            return new ShareLockResult(key, true, () -> release(key, holder));
        }
    }

    private static void release(String key, long[] holder) {
        synchronized (HOLDERS) {
            List<long[]> holders = HOLDERS.get(key);
            if (holders != null && holders.remove(holder) && holders.isEmpty()) {
                EXCLUSIVE.remove(key);
            }
        }
    }
}

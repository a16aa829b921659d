/*
 * Stand-in for the host platform's distributed lock: an in-process lock per key that really
 * excludes. While one DLock holds a key, tryLock on any other DLock of that key fails until unlock;
 * fastMode tries once, without waiting.
 */
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public synchronized boolean tryLock() {
        if (!locked) {
            locked = HELD.add(key);
        }
        return locked;
    }

    public synchronized void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}

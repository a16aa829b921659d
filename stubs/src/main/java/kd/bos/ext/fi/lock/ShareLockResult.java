/*
 * Stand-in for the finance extension's share-lock result: the key asked for and whether the lock
 * was granted. close releases a granted lock once; closing a refused one does nothing.
 */
package kd.bos.ext.fi.lock;

public class ShareLockResult implements IShareLock {
    private final String key;
    private final boolean locked;
    private final Runnable release;
    private boolean closed;

    public ShareLockResult(String key, boolean locked, Runnable release) {
        this.key = key;
        this.locked = locked;
        this.release = release;
    }

    public String getKey() {
        return key;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public synchronized void close() {
        if (locked && !closed) {
            closed = true;
            release.run();
        }
    }
}

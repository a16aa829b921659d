/*
 * A lock per org, book type and lock key: the action runs while it is held; when another holds it,
 * nothing runs and tryLock says false.
 */
package kd.fi.gl.lock;

import kd.bos.dlock.DLock;

public final class Lock {

    private Lock() {
    }

    public static boolean tryLock(long orgId, long bookTypeId, LockKey key, Runnable action) {
        try (DLock lock = DLock.create("gl_" + key + "_" + orgId + "_" + bookTypeId).fastMode()) {
            if (!lock.tryLock()) {
                return false;
            }
            action.run();
            return true;
        }
    }
}

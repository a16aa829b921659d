/*
 * Stand-in for the finance extension's close-period lock: the key that closing a book and the
 * operations that must not run meanwhile lock on, one per application, org and book (type).
 * Closing holds the key alone (lock); the other operations share it.
 */
package kd.bos.ext.fi.operation.closeperiod.lock;

import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;

public class ClosePeriodLockService {

    public static String getLockKey(String appId, long orgId, long bookId) {
        return "ClosePeriod-" + appId + "-" + orgId + "-" + bookId;
    }

    /** The close's own hold of the key, refused while another holds it; released by closing the result. */
    public static ShareLockResult lock(String appId, long orgId, long bookId) {
        return ShareLockService.requireLock(getLockKey(appId, orgId, bookId), false, 600);
    }
}

/*
 * Stand-in for the finance extension's close-period lock keys: the key that closing a book and
 * the operations that must not run meanwhile lock on, one per application, org and book (type).
 */
package kd.bos.ext.fi.operation.closeperiod.lock;

public class ClosePeriodLockService {

    public static String getLockKey(String appId, long orgId, long bookId) {
        return "ClosePeriod-" + appId + "-" + orgId + "-" + bookId;
    }
}

/*
 * Keys of the values that the general ledger keeps in the thread cache for the length of one
 * request.
 */
package kd.fi.gl.cache;

public final class ThreadCacheKey {

    private ThreadCacheKey() {
    }

    /** The account table in use in one org, book type and period. */
    public static String buildGetCurPeriodAccountTableIdKey(long orgId, long bookTypeId, long periodId) {
        return "gl_curPeriodAccountTableId_" + orgId + "_" + bookTypeId + "_" + periodId;
    }
}

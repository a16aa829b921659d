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

    /** The ids of the vouchers whose business date changed in this request. */
    public static String buildBizDateChangeKey() {
        return "gl_bizDateChangeVchIds";
    }

    /** The current periods of the books of the vouchers being reversed, by period id. */
    public static String buildVchAgainstPeriodKey() {
        return "gl_vchAgainstPeriod";
    }

    /** The write-off balances of the vouchers being reversed, by voucher id. */
    public static String buildVchAginstSourceBalKey() {
        return "gl_vchAgainstSourceBal";
    }

    /** The ids of the accounts kept as account-current (reciprocal) accounts. */
    public static String buildAccAccountKey() {
        return "gl_accAccountIds";
    }

    /** Account and assist group to the assist group of its account-current dimensions. */
    public static String buildAcctAssgrpToAccAssgrpKey() {
        return "gl_acctAssgrpToAccAssgrp";
    }
}

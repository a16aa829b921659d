/*
 * The prefixes of the general ledger's cache keys; CacheKey joins a prefix with the key's parts.
 */
package kd.fi.gl.cache;

public enum CacheKeyPrefix {
    /** Current-version accounts replacing old ones, by org, account master id and period. */
    GL_ACCOUNT_REPLACE,
    /** Assist groups rebuilt for replaced accounts. */
    GL_ASSGRP_REPLACE,
    /** The write-off balances of the vouchers that reversal vouchers reverse. */
    REVERSE_INFO,
    /** The vouchers that reversal vouchers reverse, by id. */
    REVERSEVOU_DYN,
    /** The accounts each org uses. */
    GL_ACCOUNT_ORGUSE,
    /** The voucher-type control that applies, by org, voucher type master id and account table. */
    VOUCHER_TYPE_CONTROL
}

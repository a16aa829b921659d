/*
 * The totals of one voucher's entries, by debit and credit direction, that the entry checks
 * gather and the summary checks read. The validation wrapper of a voucher holds one.
 */
package kd.fi.gl.util;

public class VoucherEntriesSummary {
}

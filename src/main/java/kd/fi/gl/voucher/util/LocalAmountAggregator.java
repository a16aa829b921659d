/*
 * Sums one local amount field over a voucher's entries, debit and credit apart. The validation
 * wrapper of a voucher holds one for each local amount field in use.
 */
package kd.fi.gl.voucher.util;

public class LocalAmountAggregator {
}

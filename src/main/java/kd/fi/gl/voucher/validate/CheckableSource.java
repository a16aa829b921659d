/*
 * The source a voucher's reconciliation (current-account) check is made against; the validation
 * wrapper of a voucher holds it once a check has set it.
 */
package kd.fi.gl.voucher.validate;

public class CheckableSource {
}

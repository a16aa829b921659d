/*
 * A voucher-level step of the voucher validation pipeline, run once per voucher before its
 * entries are checked (e.g. the context initializer and the period check). Its check takes the
 * voucher's wrapper and the batch's voucher context, which this module does not have yet.
 */
package kd.fi.gl.voucher.validate.bill;

public interface IVoucherValidator {
}

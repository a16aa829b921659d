/*
 * A voucher-level step of the voucher validation pipeline, run once per voucher before its
 * entries are checked (e.g. the context initializer and the period check). Its check takes the
 * voucher's wrapper and the batch's voucher context.
 */
package kd.fi.gl.voucher.validate.bill;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public interface IVoucherValidator {

    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext);
}

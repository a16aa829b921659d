/*
 * A whole-voucher step of the voucher validation pipeline, run after all entries have been
 * summed (e.g. the entry count, cash-flow summary and voucher type checks), when it is enabled for
 * the voucher (by default always). Its check takes the batch's voucher context.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public interface IVchEntriesSummaryValidator {

    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext);

    default boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        return true;
    }
}

/*
 * An entry-level step of the voucher validation pipeline, run for each entry of a voucher, held
 * in memory or read as a query row. cancelValidate tells, from a step's result, whether the
 * remaining steps for that entry are skipped; by default they all run. Its checks take the batch's
 * voucher context.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public interface IVchEntryValidator {

    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext);

    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper voucherRowWrapper, VoucherContext voucherContext);

    default boolean cancelValidate(ValidateResult vchValidateResult) {
        return false;
    }
}

/*
 * An entry check of the submit pipeline for one extra local currency of the voucher's book: run on
 * each entry that passed the entry checks, once for each local-currency configuration in use, on
 * an entry held in memory or on a query row.
 */
package kd.fi.gl.voucher.mc.validator.entry;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public abstract class AbstractMulLocalEntryValidator {

    public abstract ValidateResult validate(VchExtDataEntityWrapper voucherWrap, VchEntryWrapper vchEntryWrap,
            VoucherContext voucherContext, MulLocalConfig mulLocalConfig);

    public abstract ValidateResult validate(VchExtDataEntityWrapper voucherWrap, VoucherRowWrapper vchRowWrap,
            VoucherContext voucherContext, MulLocalConfig mulLocalConfig);
}

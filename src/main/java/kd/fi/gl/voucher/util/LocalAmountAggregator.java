/*
 * Sums one local amount field over a voucher's entries, debit and credit apart. The validation
 * wrapper of a voucher holds one for each local amount field in use.
 */
package kd.fi.gl.voucher.util;

import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.util.AmountDimensionalMap;
import kd.fi.gl.voucher.validate.VchDynWrapper;

public class LocalAmountAggregator implements AmountAggregator {
    private final AmountField field;
    private final VchDynWrapper vchDynWrapper;
    private final AmountDimensionalMap<Object> debitTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> creditTotal = new AmountDimensionalMap<>();

    public LocalAmountAggregator(AmountField field, VchDynWrapper vchDynWrapper) {
        this.field = field;
        this.vchDynWrapper = vchDynWrapper;
    }

    @Override
    public void sum(IVoucherEntry entry, Object... keys) {
        debitTotal.accumulate(entry.getDebit(field), keys);
        creditTotal.accumulate(entry.getCredit(field), keys);
    }
}

/*
 * Reads a voucher's values for one extra local currency: the currency configured for the
 * voucher's org and book type, and an entry's amount in that currency on a given side.
 */
package kd.fi.gl.voucher.mc.wrap;

import java.math.BigDecimal;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;

public class MulLocalVoucherWrap {

    private MulLocalVoucherWrap() {
    }

    public static long getMulLocalCurrencyId(MulLocalConfig mulLocalConfig, VchExtDataEntityWrapper voucherWrap) {
        return mulLocalConfig.getCurrencyId(voucherWrap.getOrgId(), voucherWrap.getBookTypeId());
    }

    /** The entry's amount in the currency, debit when dc is "1", else credit. */
    public static BigDecimal getLocalAmount(MulLocalConfig mulLocalConfig, IVoucherEntry voucherEntry, String dc) {
        return "1".equals(dc) ? voucherEntry.getDebit(mulLocalConfig.getAmountField())
                : voucherEntry.getCredit(mulLocalConfig.getAmountField());
    }
}

/*
 * The voucher-editing arguments: which date a current-account entry's expiry date defaults to.
 * The general ledger's bill parameter fi.gl.voucher.expiredate.default chooses it: "bizdate" (the
 * default) takes the entry's business date or else the voucher's, "bookeddate" the voucher's
 * booked date.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Date;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BillParamUtil;

public final class VoucherEditArgHelper {

    private VoucherEditArgHelper() {
    }

    /** The default of an entry's expiry date; the getter takes the voucher and the entry. */
    public enum ExpireDateOption {
        BIZDATE((voucher, entry) -> entry.getDate("ebizdate") != null ? entry.getDate("ebizdate") : voucher.getDate("bizdate")),
        BOOKEDDATE((voucher, entry) -> voucher.getDate("bookeddate"));

        private final BiFunction<DynamicObject, DynamicObject, Date> dateGetter;

        ExpireDateOption(BiFunction<DynamicObject, DynamicObject, Date> dateGetter) {
            this.dateGetter = dateGetter;
        }

        public BiFunction<DynamicObject, DynamicObject, Date> getDateGetter() {
            return dateGetter;
        }
    }

    public static ExpireDateOption getExpireDateOption(DynamicObject voucher) {
        String option = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.voucher.expiredate.default", "bizdate");
        return "bookeddate".equalsIgnoreCase(option.trim()) ? ExpireDateOption.BOOKEDDATE : ExpireDateOption.BIZDATE;
    }
}

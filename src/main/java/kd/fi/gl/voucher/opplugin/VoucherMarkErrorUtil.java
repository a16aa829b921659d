/*
 * The error mark of a voucher (errorstatus "1" with the reason in errormsg): removeError clears it,
 * leaving errorstatus "0" and no message. touchStatusWhenSubmit clears it on the vouchers that a
 * submit also audits (billstatus C), as the audit does.
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.dataentity.entity.DynamicObject;

public final class VoucherMarkErrorUtil {

    private VoucherMarkErrorUtil() {
    }

    public static void removeError(DynamicObject voucher) {
        voucher.set("errorstatus", "0");
        voucher.set("errormsg", "");
    }

    public static void removeError(DynamicObject[] vouchers) {
        for (DynamicObject voucher : vouchers) {
            removeError(voucher);
        }
    }

    public static void touchStatusWhenSubmit(DynamicObject[] vouchers) {
        for (DynamicObject voucher : vouchers) {
            if ("C".equals(voucher.getString("billstatus"))) {
                removeError(voucher);
            }
        }
    }
}

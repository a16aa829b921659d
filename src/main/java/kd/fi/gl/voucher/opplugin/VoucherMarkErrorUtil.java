/*
 * The error mark of a voucher (errorstatus "1" with the reason in errormsg): removeError clears it,
 * leaving errorstatus "0" and no message.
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
}

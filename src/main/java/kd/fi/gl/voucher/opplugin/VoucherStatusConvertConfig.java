/*
 * The bill status that an operation must leave a voucher in, when one is configured: the bill
 * parameter fi.gl.voucher.status.<operation key> (blank by default, meaning no configured status).
 */
package kd.fi.gl.voucher.opplugin;

import kd.fi.bd.util.BillParamUtil;

public final class VoucherStatusConvertConfig {

    private VoucherStatusConvertConfig() {
    }

    public static String getStatus(String operateKey) {
        return BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.voucher.status." + operateKey, "").trim();
    }
}

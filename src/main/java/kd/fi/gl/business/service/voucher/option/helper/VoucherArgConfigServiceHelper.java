/*
 * Reads a voucher option of a user in an org, through the ledger application's parameters:
 * fi.gl.voucherarg.<key> (shared) or fi.gl.voucherarg.<key>.<orgId>.<userId>, which wins.
 */
package kd.fi.gl.business.service.voucher.option.helper;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;

public class VoucherArgConfigServiceHelper {

    public static Object getArgValue(long orgId, long userId, ArgKey key) {
        String prefix = "fi.gl.voucherarg." + key.name();
        String value = BillParamUtil.getStringValue("gl", prefix + "." + orgId + "." + userId, BillParamUtil.getStringValue("gl", prefix, null));
        if (value == null || value.trim().isEmpty()) {
            return key.getDefaultValue();
        }
        return key.getDefaultValue() instanceof Boolean ? (Object) Boolean.valueOf(value.trim()) : value.trim();
    }
}

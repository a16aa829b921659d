/*
 * Reads a voucher option of a user in an org. The host keeps them in its settings as
 * fi.gl.voucherarg.<key> (shared) or fi.gl.voucherarg.<key>.<orgId>.<userId>, which wins.
 */
package kd.fi.gl.business.service.voucher.option.helper;

import kd.bos.host.Settings;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;

public class VoucherArgConfigServiceHelper {

    public static Object getArgValue(long orgId, long userId, ArgKey key) {
        String prefix = "fi.gl.voucherarg." + key.name();
        String value = Settings.get(prefix + "." + orgId + "." + userId, Settings.get(prefix, null));
        if (value == null || value.trim().isEmpty()) {
            return key.getDefaultValue();
        }
        return key.getDefaultValue() instanceof Boolean ? (Object) Boolean.valueOf(value.trim()) : value.trim();
    }
}

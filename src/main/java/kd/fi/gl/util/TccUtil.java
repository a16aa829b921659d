/*
 * Whether voucher operations take part in distributed transactions (checks of unfinished ones,
 * write-backs registered as transaction branches): the setting fi.gl.dtx.enable.
 */
package kd.fi.gl.util;

import kd.bos.host.Settings;

public final class TccUtil {

    private TccUtil() {
    }

    public static boolean isDtxEnable() {
        return Boolean.parseBoolean(Settings.get("fi.gl.dtx.enable", "true").trim());
    }
}

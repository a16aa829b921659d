/*
 * Whether voucher operations take part in distributed transactions (checks of unfinished ones,
 * write-backs registered as transaction branches): the bill parameter fi.gl.dtx.enable.
 */
package kd.fi.gl.util;

import kd.fi.bd.util.BillParamUtil;

public final class TccUtil {

    private TccUtil() {
    }

    public static boolean isDtxEnable() {
        return Boolean.parseBoolean(BillParamUtil.getStringValue("gl", "fi.gl.dtx.enable", "true").trim());
    }
}

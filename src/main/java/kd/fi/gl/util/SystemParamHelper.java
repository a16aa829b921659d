/*
 * Reads an org's general-ledger parameters (the system parameters of the ledger application set per
 * accounting org), through the ledger application's parameters: fi.gl.param.<name>, and an org's
 * own value as fi.gl.param.<name>.<orgId>, which wins over the shared one.
 */
package kd.fi.gl.util;

import kd.fi.bd.util.BillParamUtil;

public class SystemParamHelper {
    private static final String PREFIX = "fi.gl.param.";

    private SystemParamHelper() {
    }

    /** The parameter's value for the org, or null when neither the org nor the shared one is set. */
    public static Object getObjectParam(String name, long orgId) {
        String value = BillParamUtil.getStringValue("gl", PREFIX + name + "." + orgId, BillParamUtil.getStringValue("gl", PREFIX + name, null));
        return value == null ? null : value.trim();
    }

    public static boolean getBooleanParam(String name, long orgId, boolean defaultValue) {
        Object value = getObjectParam(name, orgId);
        return value == null || value.toString().isEmpty() ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}

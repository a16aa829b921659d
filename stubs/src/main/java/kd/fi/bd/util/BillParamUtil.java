/*
 * Stand-in for the finance base-data bill-parameter utility: a bill parameter of an application is
 * read from the host's settings (src/main/resources/settings.properties) by its key, with the
 * caller's default when the settings do not name it.
 */
package kd.fi.bd.util;

import kd.bos.host.Settings;

public class BillParamUtil {

    public static boolean getBooleanValue(String appId, String key, boolean defaultValue) {
        return Boolean.parseBoolean(Settings.get(key, String.valueOf(defaultValue)).trim());
    }

    public static Integer getIntegerValue(String appId, String key, int defaultValue) {
        return Integer.valueOf(Settings.get(key, String.valueOf(defaultValue)).trim());
    }

    public static String getStringValue(String appId, String key, String defaultValue) {
        return Settings.get(key, defaultValue);
    }

    public static String getBillParamValue(String appId, String key, String defaultValue) {
        return Settings.get(key, defaultValue);
    }
}

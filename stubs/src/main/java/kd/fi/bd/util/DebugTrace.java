/* Stand-in for the finance base-data module's debug-trace switch: the setting fi.bd.debugtrace (off by default). */
package kd.fi.bd.util;

import kd.bos.host.Settings;

public class DebugTrace {

    public static boolean enable() {
        return Boolean.parseBoolean(Settings.get("fi.bd.debugtrace", "false"));
    }
}

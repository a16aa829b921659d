/* Stand-in for the host platform's global eventual-consistency session of the current operation: see ECSession. */
package kd.bos.kdtx.sdk.session.ec;

import kd.bos.db.DBRoute;
import kd.bos.host.Dtx;

public class ECGlobalSession {

    public static void begin(String name, DBRoute route, boolean async) {
    }

    public static void setAsync(boolean async) {
    }

    public static void setBusinessType(String businessType) {
    }

    public static void setBusinessInfo(java.util.List<String> businessInfo) {
    }

    public static void register(String cloudId, String appId, String serviceName, Object param) {
        Dtx.register("global", appId, serviceName, param);
    }
}

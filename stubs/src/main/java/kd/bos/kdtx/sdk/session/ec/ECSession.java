/*
 * Stand-in for the host platform's eventual-consistency session: the services registered on it
 * are run by kd.bos.host.Dtx after the operation's transaction commits, in order.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.host.Dtx;

public class ECSession {
    private final String name;

    public ECSession(String name) {
        this.name = name;
    }

    public void setDbRoute(DBRoute route) {
    }

    public void setBusinessType(String type) {
    }

    public void setBusinessInfo(List<String> info) {
    }

    public void setAsyncCommit(boolean async) {
    }

    public void begin() {
    }

    public void begin(boolean async) {
    }

    public void register(String cloudId, String appId, String serviceName, Object param) {
        Dtx.register(name, appId, serviceName, param);
    }
}

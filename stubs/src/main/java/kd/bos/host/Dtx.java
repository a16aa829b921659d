/*
 * Part of the host stand-in: the distributed-transaction runner. Services registered during an
 * operation wait until its transaction commits; then each runs in order with its param and the
 * previous step's return. The service class is found by its name in dtx-services.properties
 * (app.ServiceName=class); a name with no class there belongs to another module and is printed.
 * A failing step is logged and ends the session; the committed operation stays.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.alibaba.fastjson.JSON;

import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.LogFactory;

public final class Dtx {
    private static final ThreadLocal<List<Object[]>> PENDING = ThreadLocal.withInitial(ArrayList::new);
    private static final Properties SERVICES = Settings.load("dtx-services.properties");

    private Dtx() {
    }

    public static void register(String session, String appId, String serviceName, Object param) {
        PENDING.get().add(new Object[] {appId + "." + serviceName, param});
    }

    static void discard() {
        PENDING.get().clear();
    }

    /** Runs the registered services after the commit. */
    static void runPending() {
        List<Object[]> steps = new ArrayList<>(PENDING.get());
        PENDING.get().clear();
        Object last = null;
        for (Object[] step : steps) {
            String name = (String) step[0];
            String className = SERVICES.getProperty(name);
            System.out.println("dtx " + name + " " + JSON.toJSONString(step[1]));
            if (className == null) {
                continue;
            }
            try {
                EventualConsistencyService service = (EventualConsistencyService) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                last = service.execute(step[1], last);
            } catch (Exception e) {
                LogFactory.getLog(Dtx.class).error("dtx {} failed: {}", name, e.getMessage());
                return;
            }
        }
    }
}

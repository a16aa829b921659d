/*
 * Stand-in for the host platform's parameter service: the bill parameters of an entity are the
 * host's settings named "<entity>.<parameter>" (src/main/resources/settings.properties), by
 * parameter name; "true" and "false" come back as booleans.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Settings;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadBillParameterObjectFromCache(String entityNumber) {
        Map<String, Object> params = new HashMap<>();
        Settings.startingWith(entityNumber + ".").forEach((name, value) -> params.put(name,
                "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value));
        return params;
    }
}

/*
 * Stand-in for the host platform's dispatch of a call to another module's micro-service. The
 * modules it reaches are not here: it records each call (cloud, app, service, method and the
 * arguments) by printing it, and no answer comes back (null).
 */
package kd.bos.servicehelper;

import java.util.Arrays;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        System.out.println("invokeBizService " + cloudId + "." + appId + "." + serviceName + "." + methodName + " " + Arrays.deepToString(params));
        return null;
    }
}

/*
 * Stand-in for the host platform's dispatch of a call to another module's micro-service. The
 * modules it reaches are not here: it records each call (cloud, app, service, method and the
 * arguments) by printing it. The accounting platform's (FAH, app "ai") import-log service answers
 * as a service that accepted the call; other modules give no answer (null).
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        System.out.println("invokeBizService " + cloudId + "." + appId + "." + serviceName + "." + methodName + " " + Arrays.deepToString(params));
        return "ai".equals(appId) ? new FahBaseServiceResult(FahServiceResultStatusEnum.Success, "") : null;
    }
}

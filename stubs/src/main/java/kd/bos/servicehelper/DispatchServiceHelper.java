/*
 * Stand-in for the host platform's dispatch of another application's business service (here the
 * accounting platform's, FAH, import-log service). It records each call (cloud, app, service,
 * method, arguments) by printing it and answers as a service that accepted it.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        System.out.println("invokeBizService " + cloudId + "/" + appId + " " + serviceName + "." + methodName + " " + Arrays.toString(args));
        return new FahBaseServiceResult(FahServiceResultStatusEnum.Success, "");
    }
}

/* Calls to other modules' micro-services through the platform's dispatch; a failed call is logged and gives an empty result. */
package kd.fi.gl.helper.service.ms;

import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.business.service.ms.Result;

public class MServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> Result<T> invoke(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        try {
            return Result.of((T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params));
        } catch (RuntimeException e) {
            LogFactory.getLog(MServiceHelper.class).error("{}.{}.{}.{} failed: {}", cloudId, appId, serviceName, methodName, e);
            return Result.empty();
        }
    }
}

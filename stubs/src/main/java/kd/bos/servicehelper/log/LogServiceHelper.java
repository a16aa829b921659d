/* Stand-in for the host platform's log service: it records each application log entry it is given, where the runner's log (stderr) shows it. */
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {

    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo log : logs) {
            LogFactory.getLog(LogServiceHelper.class).info("app log: {}", log);
        }
    }
}

/* Stand-in for the finance base module's log factory: the host's log, named by the class and the given prefix. */
package kd.fi.bd.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtLogFactory {

    public static Log getLog(Class<?> type, String prefix) {
        return LogFactory.getLog(type.getName() + " " + prefix);
    }
}

/* Records how long a general-ledger operation step took and how many bills it handled, in the log. */
package kd.fi.gl.schedule.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class GLBizMetricsServiceHelper {
    private static final Log LOG = LogFactory.getLog(GLBizMetricsServiceHelper.class);

    private GLBizMetricsServiceHelper() {
    }

    public static void recordOperationMetrics(String name, long startTime, int count) {
        LOG.info("metrics {}: {} ms, {} bills", name, System.currentTimeMillis() - startTime, count);
    }
}

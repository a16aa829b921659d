/* Business metrics of the general ledger: how long an operation took and on how many entities, written to the log. */
package kd.fi.gl.schedule.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class GLBizMetricsServiceHelper {
    private static final Log LOG = LogFactory.getLog(GLBizMetricsServiceHelper.class);

    private GLBizMetricsServiceHelper() {
    }

    public static void recordOperationMetrics(String name, long startMillis, int count) {
        LOG.info("metrics " + name + ": " + count + " entities in " + (System.currentTimeMillis() - startMillis) + " ms");
    }
}

/* Period-close helpers: a period of an org's book opened again after it was closed (a gl_openedperiod row). */
package kd.fi.gl.closeperiod;

import kd.fi.gl.util.GLUtil;

public final class ClosePeriodUtils {

    private ClosePeriodUtils() {
    }

    public static boolean isHistoryOpenedPeriod(long orgId, long bookTypeId, long periodId) {
        return GLUtil.getOpenPeriod(orgId, bookTypeId).contains(periodId);
    }
}

/* Stand-in for the finance base-data period utility: the period type of a period, and the open end after every period. */
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {
    /** The period after every period: an open end. */
    public static final long MAX_PERIOD = 999999999999L;

    public static long getTypeid(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? 0L : period.getLong("periodtype");
    }
}

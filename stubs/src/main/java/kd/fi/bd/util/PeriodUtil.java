/* Stand-in for the finance base-data period utility: a period, its period type, the period before one, the period of a date, and the open end after every period. */
package kd.fi.bd.util;

import java.util.Date;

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

    /** The last period of the period's type before it (periods are ordered by id within their type), or null. */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        long typeId = getTypeid(periodId == null ? 0L : periodId);
        DynamicObject previous = null;
        for (DynamicObject p : QueryServiceHelper.query("bd_period", "id,number,name", new QFilter[]{
                new QFilter("periodtype", "=", typeId), new QFilter("id", "<", periodId)}, "id")) {
            previous = p;
        }
        return previous;
    }

    /** The period of the period type that the date falls in, or null. */
    public static DynamicObject getPeriodByDate(java.util.Date date, long periodTypeId) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bd_period", "id,name,begindate,enddate,periodtype",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                        new QFilter("enddate", ">=", date)});
    }

    /** The period (bd_period) with the fields given, or null. */
    public static DynamicObject getPeriod(Long periodId, String fields) {
        return QueryServiceHelper.queryOne("bd_period", fields, new QFilter[]{new QFilter("id", "=", periodId)});
    }

    /** The period of the period type that holds the date (begin date to end date), or null. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId, boolean withFields) {
        return QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate", new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
    }
}

/* Stand-in for the finance base-data period utility: the period type of a period, the period before one. */
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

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
}

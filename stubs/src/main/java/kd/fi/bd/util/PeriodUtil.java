/* Stand-in for the finance base-data period utility: the period type of a period. */
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    public static long getTypeid(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? 0L : period.getLong("periodtype");
    }

    /** The period of the period type that the date falls in, or null. */
    public static DynamicObject getPeriodByDate(java.util.Date date, long periodTypeId) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bd_period", "id,name,begindate,enddate,periodtype",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                        new QFilter("enddate", ">=", date)});
    }
}

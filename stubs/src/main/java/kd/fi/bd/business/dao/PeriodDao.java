/* Stand-in for the finance base-data period store: a period (bd_period) by id. */
package kd.fi.bd.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.PeriodVO;

public class PeriodDao {

    public static PeriodVO loadSingle(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? null : new PeriodVO(period.getLong("id"), period.getDate("begindate"), period.getDate("enddate"));
    }
}

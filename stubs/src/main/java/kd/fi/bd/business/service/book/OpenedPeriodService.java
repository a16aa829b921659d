/* Stand-in for the finance base-data module's opened-period service: the periods opened again for an org's book type (gl_openedperiod rows). */
package kd.fi.bd.business.service.book;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenedPeriodService {

    public static Collection<Long> getOpenedPeriodIds(long orgId, long bookTypeId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_openedperiod", "period",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)})) {
            ids.add(row.getLong("period"));
        }
        return ids;
    }
}

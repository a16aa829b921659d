/* The government-accounting difference balances: their logs are gl_govdiffbal_log rows, marked calculated once in the balances. */
package kd.fi.gl.business.service.govt;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.interfaces.service.govt.IGovDiffBalanceService;

public class GovDiffBalanceServiceImpl implements IGovDiffBalanceService {

    @Override
    public void deleteCalculatedLogOnClosing(long orgId, long bookTypeId, long periodId) {
        DeleteServiceHelper.delete("gl_govdiffbal_log", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", bookTypeId), new QFilter("period", "=", periodId),
                new QFilter("calculated", "=", "1")});
    }
}

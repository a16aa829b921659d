/* Books and vouchers as a balance recalculation needs them: the books (all, or those of the filters), and the last period of a book's vouchers after a period. */
package kd.fi.gl.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BalanceCheckHelper {

    private BalanceCheckHelper() {
    }

    /** The ids of the books of the filters; all books when there are none. */
    public static DynamicObjectCollection getAllBooks(QFilter[] filters) {
        return QueryServiceHelper.query("gl_accountbook", "id", filters);
    }

    /** The last period of the org's vouchers of the book type after the period, or null when there is none. */
    public static Long getMaxVchPeriodId(long orgId, long bookTypeId, long afterPeriodId) {
        try (DataSet ds = DB.queryDataSet(BalanceCheckHelper.class.getName(), DBRoute.of("gl"),
                "select max(fperiodid) from t_gl_voucher where forgid = ? and fbooktypeid = ? and fperiodid > ?",
                new Object[] {orgId, bookTypeId, afterPeriodId})) {
            return ds.next().getLong(0);
        }
    }
}

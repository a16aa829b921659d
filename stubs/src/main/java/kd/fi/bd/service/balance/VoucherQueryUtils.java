/* Stand-in for the finance base module's voucher queries: whether a voucher matches the filters, and the vouchers' rows that do. */
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQueryUtils {

    public static boolean exists(QFilter[] filters) {
        return QueryServiceHelper.exists("gl_voucher", filters);
    }

    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields, filters, orderBys, top);
    }
}

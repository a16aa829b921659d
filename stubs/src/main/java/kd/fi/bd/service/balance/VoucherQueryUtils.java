/* Stand-in for the finance base module's voucher queries: whether a voucher matches the filters. */
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQueryUtils {

    public static boolean exists(QFilter[] filters) {
        return QueryServiceHelper.exists("gl_voucher", filters);
    }
}

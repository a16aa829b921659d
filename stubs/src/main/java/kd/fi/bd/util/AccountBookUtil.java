/* Stand-in for the finance base-data book utility: which business the books already have (ended initialisation, opening balances, vouchers), first found first. */
package kd.fi.bd.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.enums.BizType;

public class AccountBookUtil {

    public static BizType checkBizHappen(List<Long> bookIds) {
        for (DynamicObject book : BusinessDataServiceHelper.load("gl_accountbook", "isendinit,org,bookstype",
                new QFilter[]{new QFilter("id", "in", bookIds)})) {
            QFilter[] filters = {new QFilter("org", "=", book.getLong("org_id")), new QFilter("booktype", "=", book.getLong("bookstype_id"))};
            if (book.getBoolean("isendinit")) {
                return BizType.ISENDINIT;
            }
            if (QueryServiceHelper.exists("gl_initbalance", filters)) {
                return BizType.INITBALANCE;
            }
            if (QueryServiceHelper.exists("gl_voucher", filters)) {
                return BizType.VOUCHER;
            }
        }
        return BizType.NONE;
    }
}

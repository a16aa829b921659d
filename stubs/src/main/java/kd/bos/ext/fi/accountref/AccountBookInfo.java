/* Stand-in for the finance base's account-book information: the base currency of an org's book of a book type (gl_accountbook). */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountBookInfo {
    private final long baseCurrencyId;

    public AccountBookInfo(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        baseCurrencyId = book == null ? 0L : book.getLong("basecurrency");
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }
}

/*
 * The accounting system: which account table an org's book of a book type uses in a period. The
 * book (gl_accountbook) names its account table.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AccSysUtil {

    private AccSysUtil() {
    }

    /** The id of the account table in force for the org's book of the book type in the period; 0 when there is no book. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("accounttable");
    }

    /** The org's book of the book type, or null when there is none. */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "org,booktype,basecurrency,enable,isendinit,curperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        return book == null ? null : new AccountBookInfo(book);
    }
}

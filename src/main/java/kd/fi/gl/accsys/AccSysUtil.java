/*
 * The accounting system: which account table an org's book of a book type uses in a period. The
 * book (gl_accountbook) names its account table. Books are found by org and book type.
 */
package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AccSysUtil {

    private AccSysUtil() {
    }

    /** The id of the account table in force for the org's book of the book type in the period; 0 when there is no book. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        return AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
    }

    /** The book's account-table versions are read from the database each time (above), so no cache holds them. */
    public static void clearAccountBookVersionsFromCache(long orgId, long bookTypeId) {
    }

    /** The org's book of the book type, or null when there is none. */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", AccountBookInfo.FIELDS, bookFilters(orgId, bookTypeId));
        return book == null ? null : new AccountBookInfo(book);
    }

    /** The org's book of the book type as an entity (the fields named are loaded with it), or null when there is none. */
    public static DynamicObject loadSingleBook(long orgId, long bookTypeId, String fields) {
        DynamicObject[] books = BusinessDataServiceHelper.load("gl_accountbook", fields, bookFilters(orgId, bookTypeId));
        return books.length == 0 ? null : books[0];
    }

    static QFilter[] bookFilters(long orgId, long bookTypeId) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)};
    }

    /** The books of the ids. */
    public static List<AccountBookInfo> getBookFromAccSys(Collection<Long> bookIds) {
        List<AccountBookInfo> books = new ArrayList<>(bookIds.size());
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", AccountBookInfo.FIELDS, new QFilter[]{new QFilter("id", "in", bookIds)})) {
            books.add(new AccountBookInfo(book));
        }
        return books;
    }
}

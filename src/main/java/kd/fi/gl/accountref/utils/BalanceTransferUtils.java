/*
 * Balances of a book whose account table changed: a book has account-table versions when
 * gl_book_version holds a row of its org and book type (from an enable period on, a new account
 * table replaces the old one).
 */
package kd.fi.gl.accountref.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceTransferUtils {

    public static boolean isAccountTableVersion(long orgId, long bookTypeId) {
        return QueryServiceHelper.exists("gl_book_version",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
    }
}

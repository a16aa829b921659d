/*
 * What the accounting system holds of an org's book of a book type (gl_accountbook): its org, book
 * type, account table, base currency, cash-flow init period and flags. Ids of empty fields are 0.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountBookInfo {
    static final String FIELDS = "org, bookstype, accounttable, basecurrency, cashinitperiod, isbizunit, isendinitcashflow";

    private final DynamicObject book;

    AccountBookInfo(DynamicObject book) {
        this.book = book;
    }

    public Long getOrgId() {
        return book.getLong("org");
    }

    public Long getBookTypeId() {
        return book.getLong("bookstype");
    }

    public Long getAccountTableId() {
        return book.getLong("accounttable");
    }

    public long getBaseCurrencyId() {
        return book.getLong("basecurrency");
    }

    public long getCashinitPeriodId() {
        return book.getLong("cashinitperiod");
    }

    public boolean isIsbizunit() {
        return book.getBoolean("isbizunit");
    }

    public boolean isIsendinitcashflow() {
        return book.getBoolean("isendinitcashflow");
    }
}

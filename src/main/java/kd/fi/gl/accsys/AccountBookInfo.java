/*
 * What the accounting system holds of an org's book of a book type (gl_accountbook): its org, book
 * type, account table, base currency, cash-flow init period, enable state, current period and
 * flags. Ids of empty fields are 0.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountBookInfo {
    static final String FIELDS = "id, org, bookstype, accounttable, basecurrency, cashinitperiod, isbizunit, isendinitcashflow, enable, isendinit, curperiod, periodtype";

    private final DynamicObject book;

    AccountBookInfo(DynamicObject book) {
        this.book = book;
    }

    /** The org's book of the book type. */
    public AccountBookInfo(long orgId, long bookTypeId) {
        this(QueryServiceHelper.queryOne("gl_accountbook", FIELDS, AccSysUtil.bookFilters(orgId, bookTypeId)));
    }

    public Long getId() {
        return book.getLong("id");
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

    public String getEnable() {
        return book.getString("enable");
    }

    public boolean isIsendinit() {
        return book.getBoolean("isendinit");
    }

    public long getPeriodTypeId() {
        return book.getLong("periodtype");
    }

    public long getCurPeriodId() {
        return book.getLong("curperiod");
    }

    /** The given period when one is given (above 0), else the book's current period. */
    public long getCurPeriodId(long specifiedPeriodId) {
        return specifiedPeriodId > 0 ? specifiedPeriodId : getCurPeriodId();
    }
}

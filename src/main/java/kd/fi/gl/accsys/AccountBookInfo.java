/*
 * An org's book of a book type (gl_accountbook), as the period-end checks read it: its org, book
 * type, enable state, whether its initialisation has ended, and its current period.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountBookInfo {
    private final DynamicObject book;

    AccountBookInfo(DynamicObject book) {
        this.book = book;
    }

    public long getOrgId() {
        return book.getLong("org");
    }

    public long getBookTypeId() {
        return book.getLong("booktype");
    }

    public long getBaseCurrencyId() {
        return book.getLong("basecurrency");
    }

    public String getEnable() {
        return book.getString("enable");
    }

    public boolean isIsendinit() {
        return book.getBoolean("isendinit");
    }

    public long getCurPeriodId() {
        return book.getLong("curperiod");
    }

    /** The given period when one is given (above 0), else the book's current period. */
    public long getCurPeriodId(long specifiedPeriodId) {
        return specifiedPeriodId > 0 ? specifiedPeriodId : getCurPeriodId();
    }
}

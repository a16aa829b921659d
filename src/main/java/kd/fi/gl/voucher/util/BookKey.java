/*
 * The book and period that a log falls in: the balances of this org, book type and period are
 * calculated from the logs.
 */
package kd.fi.gl.voucher.util;

import java.util.Objects;

import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CashflowLogKey;

/**
 * Keys built from a BalanceLogKey and a CashflowLogKey with the same org, book type and period are
 * equal, so either can stand for the same book and period as a hash key.
 */
public class BookKey {

    private final long orgId;
    private final long bookTypeId;
    private final long periodId;

    public BookKey(BalanceLogKey key) {
        this(key.getOrgId(), key.getBookTypeId(), key.getPeriodId());
    }

    public BookKey(CashflowLogKey key) {
        this(key.getOrgId(), key.getBookTypeId(), key.getPeriodId());
    }

    private BookKey(long orgId, long bookTypeId, long periodId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    @Override
    public boolean equals(Object o) {
        // Only the three ids count; the key type the constructor was given leaves no trace in the
        // object.
        return o instanceof BookKey && ((BookKey) o).orgId == orgId && ((BookKey) o).bookTypeId == bookTypeId
                && ((BookKey) o).periodId == periodId;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal keys hash alike; e.g. (1, 2, 3)
        // from either log key type gives one hash.
        return Objects.hash(orgId, bookTypeId, periodId);
    }
}

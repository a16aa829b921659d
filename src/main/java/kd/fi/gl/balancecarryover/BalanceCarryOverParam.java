/* What a balance carry-over is asked for: the org, book type, account table and period. */
package kd.fi.gl.balancecarryover;

/**
 * A plain holder filled through setters.
 */
public class BalanceCarryOverParam {
    private long org;
    private long bookType;
    /**
     * Account table and period are boxed, so they stay null until set, while org and book type are
     * primitives and read 0 when never set.
     */
    private Long accountTable;
    private Long period;

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }
}

/*
 * The booked date, business date and period chosen for the reversal of one voucher.
 */
package kd.fi.gl.business.vo.voucher;

import java.util.Date;

public class BookedDate {
    private final Date bookedDate;
    private final Date bizDate;
    private final long periodId;

    public BookedDate(Date bookedDate, Date bizDate, long periodId) {
        this.bookedDate = bookedDate;
        this.bizDate = bizDate;
        this.periodId = periodId;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public long getPeriodId() {
        return periodId;
    }
}

/* Stand-in for the finance base-data period value: a bd_period row's id, begin and end date. */
package kd.fi.bd.business.vo;

import java.util.Date;

public class PeriodVO {
    private final long id;
    private final Date beginDate;
    private final Date endDate;

    public PeriodVO(long id, Date beginDate, Date endDate) {
        this.id = id;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public Date getEndDate() {
        return endDate;
    }
}

/* Stand-in for the finance base-data account-check (reciprocal) version of an account: the account ids of the version and the dates it is valid from and to. */
package kd.fi.bd.vo;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.Tuple;

public class AccCheckAccountInfo {
    private final Set<Long> accountIds;
    private final Tuple<Date, Date> dateInterval;

    public AccCheckAccountInfo(Set<Long> accountIds, Date startDate, Date endDate) {
        this.accountIds = accountIds;
        this.dateInterval = new Tuple<>(startDate, endDate);
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public Tuple<Date, Date> getDateInterval() {
        return dateInterval;
    }
}

/* A version of a reciprocal (account-check) account: its master id, the dates it is valid from and to, and its dimensions (assist type ids). */
package kd.fi.gl.reciprocal.vo;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.Tuple;

public class ReciprocalAccountVo {
    private final Long masterId;
    private final Tuple<Date, Date> dateInterval;
    private final Set<Long> assists;

    public ReciprocalAccountVo(Long masterId, Date startDate, Date endDate, Set<Long> assists) {
        this.masterId = masterId;
        this.dateInterval = new Tuple<>(startDate, endDate);
        this.assists = assists;
    }

    public Long getMasterId() {
        return masterId;
    }

    public Tuple<Date, Date> getDateInterval() {
        return dateInterval;
    }

    public Set<Long> getAssists() {
        return assists;
    }

    @Override
    public String toString() {
        return masterId + " " + dateInterval.item1 + "-" + dateInterval.item2 + " " + assists;
    }
}

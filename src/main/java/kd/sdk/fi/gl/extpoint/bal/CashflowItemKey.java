/* The dimensions of a cash-flow balance row handed to balance extensions: item, assist group, currency, periods, row id and common assists. */
package kd.sdk.fi.gl.extpoint.bal;

import java.util.List;

public class CashflowItemKey implements BalKey {
    private final long cfItemId;
    private final long assgrpId;
    private final long currencyId;
    private final Long periodId;
    private final Long endPeriodId;
    private final Long balId;
    private final List<Long> comAssists;

    public CashflowItemKey(long cfItemId, long assgrpId, long currencyId, Long periodId, Long endPeriodId, Long balId, List<Long> comAssists) {
        this.cfItemId = cfItemId;
        this.assgrpId = assgrpId;
        this.currencyId = currencyId;
        this.periodId = periodId;
        this.endPeriodId = endPeriodId;
        this.balId = balId;
        this.comAssists = comAssists;
    }

    @Override
    public String toString() {
        return balId + ":" + cfItemId + "," + assgrpId + "," + currencyId + "," + periodId + "-" + endPeriodId + "," + comAssists;
    }
}

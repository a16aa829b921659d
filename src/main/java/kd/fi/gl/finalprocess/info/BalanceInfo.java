/*
 * A summed local balance (debit minus credit) of the adjustment entries that share one balancing
 * line.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;

public class BalanceInfo {
    private BigDecimal endLocalSum = BigDecimal.ZERO;

    public BigDecimal getEndLocalSum() {
        return endLocalSum;
    }

    public void addEndLocalSum(BigDecimal amount) {
        endLocalSum = endLocalSum.add(amount);
    }

    public void subtractEndLocalSum(BigDecimal amount) {
        endLocalSum = endLocalSum.subtract(amount);
    }
}

/*
 * The amounts of one cash-flow log row: local and original-currency amount and the number of
 * entries behind them (negative for entries taken out).
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

public class CashflowLog implements Log {

    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountFor = BigDecimal.ZERO;
    /**
     * Starts at zero; add sums the counts and negate flips the sign together with the amounts.
     */
    private int count;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        // Null is stored as zero, so add, negate and isZero never meet a null amount.
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    public BigDecimal getAmountFor() {
        return amountFor;
    }

    public void setAmountFor(BigDecimal amountFor) {
        this.amountFor = amountFor == null ? BigDecimal.ZERO : amountFor;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void add(Log other) {
        // The cast throws ClassCastException for any other Log type, so only CashflowLogs can be
        // merged into one another.
        CashflowLog o = (CashflowLog) other;
        amount = amount.add(o.amount);
        amountFor = amountFor.add(o.amountFor);
        count += o.count;
    }

    @Override
    public void negate() {
        amount = amount.negate();
        amountFor = amountFor.negate();
        count = -count;
    }

    @Override
    public boolean isZero() {
        // Count is ignored, and signum is used rather than equals, so 0.00 counts as zero; a log
        // of 5 (count 1) summed with one of -5 (count -1) is zero.
        return amount.signum() == 0 && amountFor.signum() == 0;
    }
}

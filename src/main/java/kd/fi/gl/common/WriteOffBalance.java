/*
 * The write-off balance of one entry of a voucher that reversal vouchers reverse: its local net
 * debit amount and what stored reversals have taken back of it already. Built for a reversal, it
 * also holds the source entry, whose amounts the reversal's entry takes back in proportion.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class WriteOffBalance {
    private final BigDecimal amount;
    private BigDecimal writtenOff = BigDecimal.ZERO;
    private DynamicObject entry;

    public WriteOffBalance(BigDecimal amount) {
        this.amount = amount;
    }

    public WriteOffBalance(BigDecimal amount, DynamicObject entry) {
        this(amount);
        this.entry = entry;
    }

    /** Records a reversal entry's local net debit amount (of the opposite sign). */
    void writeOff(BigDecimal reversalAmount) {
        writtenOff = writtenOff.subtract(reversalAmount);
    }

    /** What may still be reversed, of the entry's sign. */
    public BigDecimal getRemaining() {
        return amount.subtract(writtenOff);
    }

    public boolean hasRemaining() {
        return getRemaining().signum() != 0;
    }

    /** The source entry, or null. */
    public DynamicObject getEntry() {
        return entry;
    }

    /** The remaining share of the entry's amount (1 while nothing was reversed). */
    public BigDecimal getRemainingRate() {
        return amount.signum() == 0 ? BigDecimal.ZERO
                : writtenOff.signum() == 0 ? BigDecimal.ONE : getRemaining().divide(amount, 10, java.math.RoundingMode.HALF_UP);
    }
}

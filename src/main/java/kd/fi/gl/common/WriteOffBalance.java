/*
 * The write-off balance of one entry of a voucher that reversal vouchers reverse: its local net
 * debit amount and what stored reversals have taken back of it already.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;

public class WriteOffBalance {
    private final BigDecimal amount;
    private BigDecimal writtenOff = BigDecimal.ZERO;

    public WriteOffBalance(BigDecimal amount) {
        this.amount = amount;
    }

    /** Records a reversal entry's local net debit amount (of the opposite sign). */
    void writeOff(BigDecimal reversalAmount) {
        writtenOff = writtenOff.subtract(reversalAmount);
    }

    /** What may still be reversed, of the entry's sign. */
    public BigDecimal getRemaining() {
        return amount.subtract(writtenOff);
    }
}

/*
 * The local and original-currency amounts of one cash entry.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * Both fields are final and set only here; a null amount is kept as null, whereas CashflowLog's
 * setters turn null into zero.
 */
public class CashflowAmt {

    private final BigDecimal amount;
    private final BigDecimal amountFor;

    public CashflowAmt(BigDecimal amount, BigDecimal amountFor) {
        this.amount = amount;
        this.amountFor = amountFor;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAmountFor() {
        return amountFor;
    }
}

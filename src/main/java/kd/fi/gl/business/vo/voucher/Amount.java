/*
 * A debit and credit amount pair read from one voucher entry for one AmountField.
 */
package kd.fi.gl.business.vo.voucher;

import java.math.BigDecimal;

public class Amount {
    private final BigDecimal debit;
    private final BigDecimal credit;

    public Amount(BigDecimal debit, BigDecimal credit) {
        this.debit = debit;
        this.credit = credit;
    }
}

/*
 * One voucher entry as the validators read it, whether it is held in memory (an entry object) or
 * read from the database (a query row): its currency, its direction, its business date and its
 * amounts for a given AmountField, and its local and original amount on its own side (entrydc "1"
 * debit, else credit).
 */
package kd.fi.gl.business.vo.voucher;

import java.math.BigDecimal;
import java.util.Date;

public interface IVoucherEntry {

    long getCurrencyId();

    BigDecimal getDebit(AmountField field);

    BigDecimal getCredit(AmountField field);

    Amount getAmount(AmountField field);

    String getEntryDC();

    Date getBizDate();

    default BigDecimal getLocAmt() {
        return "1".equals(getEntryDC()) ? getDebit(AmountField.LOCAL) : getCredit(AmountField.LOCAL);
    }

    default BigDecimal getOriAmt() {
        return "1".equals(getEntryDC()) ? getDebit(AmountField.ORIGINAL) : getCredit(AmountField.ORIGINAL);
    }
}

/*
 * One voucher entry as the validators read it, whether it is held in memory (an entry object) or
 * read from the database (a query row): its currency, its direction, its business date and its
 * amounts for a given AmountField.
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
}

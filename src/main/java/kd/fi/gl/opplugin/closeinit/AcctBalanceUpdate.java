/* The account balances (t_gl_acctbalance) of the accounts with opening balances, rebuilt at the book's start period. */
package kd.fi.gl.opplugin.closeinit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.balcal.AcctBalanceCalculator;
import kd.fi.gl.closeinit.AcctSumBatchInitInfo;

public class AcctBalanceUpdate implements BalanceUpdate {

    @Override
    public void update(AcctSumBatchInitInfo sumBal, DynamicObject book) {
        if (!sumBal.getAccounts().isEmpty()) {
            new AcctBalanceCalculator().reCalculateAcct(book.getLong("org_id"), book.getLong("bookstype_id"), sumBal.getPeriodId(),
                    sumBal.getAccounts());
        }
    }
}

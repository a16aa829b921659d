/*
 * All opening balances of a book gathered for its account balances (t_gl_acctbalance): the
 * accounts that have opening balances, and the book's start period. Their amounts are not summed
 * here: the account balances are rebuilt from the balance rows that the batches (BatchInitInfo)
 * write, so the whole book's combinations are not held at once.
 */
package kd.fi.gl.closeinit;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class AcctSumBatchInitInfo {
    private final Set<Long> accounts = new LinkedHashSet<>();
    private long periodId;

    /** Takes the arguments of a batch (BatchInitInfo); the accounts need neither. */
    public AcctSumBatchInitInfo(int assistSize, Collection<LocalCurrencyConfigVO> localCurs) {
    }

    public void add(Row row, long startPeriodId) {
        periodId = startPeriodId;
        accounts.add(row.getLong("account"));
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public long getPeriodId() {
        return periodId;
    }
}

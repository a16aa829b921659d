/*
 * All opening balances of a book gathered for its account balances (t_gl_acctbalance): the
 * accounts that have opening balances, and the book's start period.
 */
package kd.fi.gl.closeinit;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class AcctSumBatchInitInfo extends BatchInitInfo {
    private final Set<Long> accounts = new LinkedHashSet<>();

    public AcctSumBatchInitInfo(int assistSize, Collection<LocalCurrencyConfigVO> localCurs) {
        super(assistSize, localCurs);
    }

    @Override
    public void add(Row row, long startPeriodId) {
        super.add(row, startPeriodId);
        accounts.add(row.getLong("account"));
    }

    public Set<Long> getAccounts() {
        return accounts;
    }
}

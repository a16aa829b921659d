/*
 * Stand-in for the finance base-data balance query: the account balances of the ledger's balance
 * table (gl_balance, one row per dimension valid from its period through its endperiod), as they
 * stand at the end period, for the orgs, book type and account table given. The options keep leaf
 * accounts only and filter the accounts (the filter's properties are the account's own).
 */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQueryExecutor {
    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long startPeriodId,
            long endPeriodId, QueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("endperiod", ">=", endPeriodId));
        if (param.isOnlyLeafAcctBal()) {
            filters.add(new QFilter("account.isleaf", "=", true));
        }
        QFilter accountFilter = param.getAccountFilter();
        if (accountFilter != null) {
            filters.add(new QFilter("account." + accountFilter.getProperty(), accountFilter.getCP(), accountFilter.getValue()));
        }
        return QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName(), "gl_balance", selectFields,
                filters.toArray(new QFilter[0]), param.getQueryOrder());
    }
}

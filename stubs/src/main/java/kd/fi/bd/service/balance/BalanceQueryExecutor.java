/*
 * Stand-in for the finance base-data balance query: the account balances of the ledger's balance
 * table (gl_balance, one row per dimension valid from its period through its endperiod), as they
 * stand at the end period, for the orgs, book type and account table given (a row of an earlier
 * period begins with its end and has no amounts of that period, nor of the year in a later year).
 * The options keep leaf accounts only and filter the accounts (the filter's properties are the
 * account's own).
 */
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
        DataSet stored = QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName(), "gl_balance",
                selectFields + ",period,endfor,endlocal,endqty", filters.toArray(new QFilter[0]), param.getQueryOrder());
        String[] fields = stored.getRowMeta().getFieldNames();
        int n = fields.length - 4;
        List<Object[]> rows = new ArrayList<>();
        for (Row row : stored) {
            Object[] values = new Object[n];
            boolean later = row.getLong(n) < endPeriodId;
            boolean laterYear = row.getLong(n) / 100 < endPeriodId / 100;
            for (int i = 0; i < n; i++) {
                values[i] = later && fields[i].startsWith("begin") ? row.get(fields[i].replace("begin", "end"))
                        : later && (fields[i].matches("(debit|credit).*") || laterYear && fields[i].startsWith("year"))
                        ? BigDecimal.ZERO : row.get(i);
            }
            rows.add(values);
        }
        return new DataSet(Arrays.copyOf(fields, n), rows);
    }
}

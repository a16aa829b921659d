/*
 * The account balances (t_gl_acctbalance) of a period: per account and currency, the sums of the
 * balance rows (t_gl_balance) valid in the period; the movement counts only from rows of that
 * period. Rebuilt for the whole book or for some accounts.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AcctBalanceCalculator {
    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * An empty account list adds no account filter, so every account of the book in the period is
     * rebuilt.
     */
    public void reCalculateAcct(long orgId, long bookTypeId, long periodId) {
        reCalculateAcct(orgId, bookTypeId, periodId, Collections.emptyList());
    }

    /** Only the given accounts; all when none is given. */
    public void reCalculateAcct(long orgId, long bookTypeId, long periodId, Collection<Long> accountIds) {
        // One placeholder per account id goes into both the delete and the select; for example,
        // three ids give " and faccountid in (?,?,?)".
        String accounts = accountIds.isEmpty() ? "" : " and faccountid in (" + String.join(",", Collections.nCopies(accountIds.size(), "?")) + ")";
        Object[] params = new Object[3 + accountIds.size()];
        params[0] = orgId;
        params[1] = bookTypeId;
        params[2] = periodId;
        // The account ids fill the parameter slots from 3 on, after org, book type and period,
        // matching the placeholders at the end of the delete.
        System.arraycopy(accountIds.toArray(), 0, params, 3, accountIds.size());
        DB.execute(GL, "delete from t_gl_acctbalance where forgid=? and fbooktypeid=? and fperiodid=?" + accounts, params);
        // The six CASE placeholders come first in the SQL text, so they take the period id first;
        // then come org, book type and the period twice (fperiodid<=?, fendperiodid>=?), and the
        // account ids last.
        List<Object> query = new ArrayList<>(Collections.nCopies(6, periodId));
        query.addAll(Arrays.asList(orgId, bookTypeId, periodId, periodId));
        query.addAll(accountIds);
        List<Object[]> rows = new ArrayList<>();
        // A row that started before the period adds its end balance to the begin and nothing to
        // the movement. For example, an older row ending at 100 plus a row of this period with
        // begin 100 and debit 30 give begin 200, debit 30 and end 230.
        try (DataSet ds = DB.queryDataSet(AcctBalanceCalculator.class.getName(), GL, "select faccountid,fcurrencyid,"
                + "sum(case when fperiodid=? then fbeginfor else fendfor end),sum(case when fperiodid=? then fbeginlocal else fendlocal end),"
                + "sum(case when fperiodid=? then fdebitfor else 0 end),sum(case when fperiodid=? then fcreditfor else 0 end),"
                + "sum(case when fperiodid=? then fdebitlocal else 0 end),sum(case when fperiodid=? then fcreditlocal else 0 end),"
                + "sum(fendfor),sum(fendlocal) from t_gl_balance where forgid=? and fbooktypeid=? and fperiodid<=? and fendperiodid>=?"
                + accounts + " group by faccountid,fcurrencyid", query.toArray())) {
            for (Row row : ds) {
                // Four fixed values plus the ten selected ones, in the order of the insert's
                // columns.
                Object[] values = new Object[14];
                values[0] = DB.genLongId("t_gl_acctbalance");
                values[1] = orgId;
                values[2] = bookTypeId;
                values[3] = periodId;
                for (int i = 0; i < 10; i++) {
                    values[4 + i] = row.get(i);
                }
                rows.add(values);
            }
        }
        // When no balance rows match, nothing is inserted, so the period is left empty after the
        // delete.
        if (!rows.isEmpty()) {
            DB.executeBatch(GL, "insert into t_gl_acctbalance (fid,forgid,fbooktypeid,fperiodid,faccountid,fcurrencyid,fbeginfor,fbeginlocal,"
                    + "fdebitfor,fcreditfor,fdebitlocal,fcreditlocal,fendfor,fendlocal) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", rows);
        }
    }
}

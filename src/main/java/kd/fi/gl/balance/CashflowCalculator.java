/*
 * The cash-flow calculator: a book's cash-flow logs (t_gl_cashflow_log, one row per voucher entry
 * change) are taken in by marking them calculated; a period's cash-flow balances (t_gl_cashflow)
 * are rebuilt as the sum of its calculated logs per item and currency.
 */
package kd.fi.gl.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CashflowCalculator implements ICalculator {
    private static final DBRoute GL = DBRoute.of("gl");

    @Override
    public int calculate(long orgId, long bookTypeId) {
        Object[] params = {orgId, bookTypeId};
        int count = DB.query(GL, "select count(*) from t_gl_cashflow_log where forgid = ? and fbooktypeid = ? and fcalculated = '0'",
                params, rs -> rs.next() ? rs.getInt(1) : 0);
        DB.execute(GL, "update t_gl_cashflow_log set fcalculated = '1' where forgid = ? and fbooktypeid = ? and fcalculated = '0'", params);
        return count;
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        Object[] params = {orgId, bookTypeId, periodId};
        DB.execute(GL, "delete from t_gl_cashflow where forgid = ? and fbooktypeid = ? and fperiodid = ?", params);
        List<Object[]> rows = new ArrayList<>();
        try (DataSet sums = DB.queryDataSet("CashflowCalculator.reCalculate", GL, "select fcfitemid, fcurrencyid, sum(famount) famount"
                + " from t_gl_cashflow_log where forgid = ? and fbooktypeid = ? and fperiodid = ? and fcalculated = '1'"
                + " group by fcfitemid, fcurrencyid", params)) {
            for (Row row : sums) {
                rows.add(new Object[]{DB.genLongId("t_gl_cashflow"), orgId, bookTypeId, periodId, periodId,
                        row.getLong("fcfitemid"), row.getLong("fcurrencyid"), row.getBigDecimal("famount")});
            }
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(GL, "insert into t_gl_cashflow (fid, forgid, fbooktypeid, fperiodid, fendperiodid, fcfitemid, fcurrencyid, famount)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?)", rows);
        }
    }
}

/* Rebuilds a book's cash-flow sums of a period (t_gl_cashflowsum): the period's cash-flow balances summed per item. */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CashflowSumCalculator {
    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * Replaces rather than adjusts: the period's sum rows are deleted, then one row per cash-flow
     * item is inserted with that item's total of t_gl_cashflow amounts.
     */
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        // The delete and the select both use these three values, with their placeholders in the
        // same order.
        Object[] params = {orgId, bookTypeId, periodId};
        DB.execute(GL, "delete from t_gl_cashflowsum where forgid = ? and fbooktypeid = ? and fperiodid = ?", params);
        List<Object[]> rows = new ArrayList<>();
        try (DataSet sums = DB.queryDataSet("CashflowSumCalculator.reCalculate", GL, "select fcfitemid, sum(famount) famount"
                + " from t_gl_cashflow where forgid = ? and fbooktypeid = ? and fperiodid = ? group by fcfitemid", params)) {
            for (Row row : sums) {
                // Each sum row gets a fresh id, so cash flow in items 7 and 9 yields two inserted
                // rows.
                rows.add(new Object[]{DB.genLongId("t_gl_cashflowsum"), orgId, bookTypeId, periodId,
                        row.getLong("fcfitemid"), row.getBigDecimal("famount")});
            }
        }
        // When the period has no cash-flow rows, only the delete runs and the period is left with
        // no sums.
        if (!rows.isEmpty()) {
            DB.executeBatch(GL, "insert into t_gl_cashflowsum (fid, forgid, fbooktypeid, fperiodid, fcfitemid, famount)"
                    + " values (?, ?, ?, ?, ?, ?)", rows);
        }
    }
}

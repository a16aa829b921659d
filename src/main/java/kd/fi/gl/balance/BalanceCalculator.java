/*
 * The account-balance calculator: a book's balance logs (t_gl_balance_log) not yet calculated are
 * folded into its balances (t_gl_balance) period by period (balcal.CalculatorCFs); a period is
 * rebuilt by taking its movement out of the balances and folding all its logs in again
 * (CalculatorCFs.recalculate). The cash-flow calculator does the same with its own logs.
 */
package kd.fi.gl.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.balcal.CalculatorCFs;

public class BalanceCalculator implements ICalculator {
    private static final DBRoute GL = DBRoute.of("gl");
    private final String logEntity;

    public BalanceCalculator() {
        this("gl_balance_log");
    }

    protected BalanceCalculator(String logEntity) {
        this.logEntity = logEntity;
    }

    @Override
    public int calculate(long orgId, long bookTypeId) {
        int count = 0;
        List<Long> periods = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(BalanceCalculator.class.getName(), GL, "select fperiodid, count(*) from t_" + logEntity
                + " where forgid = ? and fbooktypeid = ? and fcalculated = '0' group by fperiodid order by fperiodid",
                new Object[] {orgId, bookTypeId})) {
            for (Row row : ds) {
                periods.add(row.getLong(0));
                count += row.getInteger(1);
            }
        }
        for (Long periodId : periods) {
            CalculatorCFs.calculator(orgId, bookTypeId, periodId, logEntity, false);
        }
        return count;
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        CalculatorCFs.recalculate(orgId, bookTypeId, periodId, logEntity);
    }
}

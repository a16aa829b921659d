/*
 * The account-balance calculator: a book's balance logs (t_gl_balance_log) not yet calculated are
 * folded into its balances (t_gl_balance) period by period (balcal.CalculatorCFs); a period is
 * rebuilt by taking its movement out of the balances (its rows' debits and credits, and the
 * begin and end of the later rows by the same amount) and folding all its logs in again.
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
    private static final String DIMS = "faccountid,faccounttableid,fcurrencyid,fassgrpid,fmeasureunitid,fcomassist1id,fcomassist2id";

    @Override
    public int calculate(long orgId, long bookTypeId) {
        int count = 0;
        List<Long> periods = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(BalanceCalculator.class.getName(), GL, "select fperiodid, count(*) from t_gl_balance_log"
                + " where forgid = ? and fbooktypeid = ? and fcalculated = '0' group by fperiodid order by fperiodid",
                new Object[] {orgId, bookTypeId})) {
            for (Row row : ds) {
                periods.add(row.getLong(0));
                count += row.getInteger(1);
            }
        }
        for (Long periodId : periods) {
            CalculatorCFs.calculator(orgId, bookTypeId, periodId, "gl_balance_log", false);
        }
        return count;
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(BalanceCalculator.class.getName(), GL, "select fid," + DIMS + ",fdebitfor-fcreditfor,"
                + "fdebitlocal-fcreditlocal,fdebitqty-fcreditqty from t_gl_balance where forgid = ? and fbooktypeid = ? and fperiodid = ?",
                new Object[] {orgId, bookTypeId, periodId})) {
            for (Row row : ds) {
                Object[] values = new Object[11];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        for (Object[] r : rows) {
            DB.execute(GL, "update t_gl_balance set fendfor = fendfor - ?, fendlocal = fendlocal - ?, fendqty = fendqty - ?, fdebitfor = 0,"
                    + " fcreditfor = 0, fdebitlocal = 0, fcreditlocal = 0, fdebitqty = 0, fcreditqty = 0, fcount = 0 where fid = ?",
                    new Object[] {r[8], r[9], r[10], r[0]});
            DB.execute(GL, "update t_gl_balance set fbeginfor = fbeginfor - ?, fbeginlocal = fbeginlocal - ?, fbeginqty = fbeginqty - ?,"
                    + " fendfor = fendfor - ?, fendlocal = fendlocal - ?, fendqty = fendqty - ? where forgid = ? and fbooktypeid = ? and "
                    + DIMS.replace(",", " = ? and ") + " = ? and fperiodid > ?",
                    new Object[] {r[8], r[9], r[10], r[8], r[9], r[10], orgId, bookTypeId, r[1], r[2], r[3], r[4], r[5], r[6], r[7], periodId});
        }
        DB.execute(GL, "update t_gl_balance_log set fcalculated = '0' where forgid = ? and fbooktypeid = ? and fperiodid = ?",
                new Object[] {orgId, bookTypeId, periodId});
        CalculatorCFs.calculator(orgId, bookTypeId, periodId, "gl_balance_log", false);
    }
}

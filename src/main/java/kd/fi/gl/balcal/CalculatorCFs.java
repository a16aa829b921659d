/*
 * Folds the logs of one org, book type and period that are not calculated yet into the balances:
 * gl_balance_log into t_gl_balance, gl_cashflow_log into t_gl_cashflow. A balance row holds one
 * dimension from its period (fperiodid) through fendperiodid (GLUtil.MAX_PERIOD while open); a
 * period's amounts change the row of that period, which is split off the row covering it if need
 * be, and the balances of the later rows move by the same amount (begin and end of an account
 * balance; its year debits and credits and the year amounts of a cash-flow balance only within
 * the same year). Periods are ordered by id within their period type. The logs are then marked
 * calculated.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.util.GLUtil;

public class CalculatorCFs {

    private static final DBRoute GL = DBRoute.of("gl");
    private static final String[] BAL_DIMS = {"faccountid", "faccounttableid", "fcurrencyid", "fassgrpid", "fmeasureunitid",
            "fcomassist1id", "fcomassist2id"};
    private static final String[] BAL_AMTS = {"fdebitfor", "fcreditfor", "fdebitlocal", "fcreditlocal", "fdebitqty", "fcreditqty", "fcount"};
    private static final String[] CF_DIMS = {"fcfitemid", "fcurrencyid", "foricurrencyid", "fassgrpid", "faccountid", "ftype", "fdc",
            "fcomassist1id", "fcomassist2id"};
    private static final String[] CF_AMTS = {"famount", "famountfor", "fcount"};
    private static final String[] BAL_ENDS = {"fendfor", "fendlocal", "fendqty"};
    private static final String[] BAL_BEGINS = {"fbeginfor", "fbeginlocal", "fbeginqty"};
    private static final String[] BAL_YEARS = {"fyeardebitfor", "fyeardebitlocal", "fyearcreditfor", "fyearcreditlocal"};
    private static final String[] CF_YEARS = {"fyearamount", "fyearamountfor"};
    private static final String SAME_YEAR_LATER = " and fperiodid>? and fperiodid in (select p.fid from t_bd_period p, t_bd_period q"
            + " where q.fid=? and p.fperiodtypeid=q.fperiodtypeid and p.fperiodyear=q.fperiodyear)";
    private static final String YEAR_SET = "fyeardebitfor=fyeardebitfor+?,fyeardebitlocal=fyeardebitlocal+?,"
            + "fyearcreditfor=fyearcreditfor+?,fyearcreditlocal=fyearcreditlocal+?";

    /** closing: the period is being closed (the calculation is the same). */
    public static void calculator(long orgId, long bookTypeId, long periodId, String logEntity, boolean closing) {
        boolean bal = "gl_balance_log".equals(logEntity);
        String logTable = bal ? "t_gl_balance_log" : "t_gl_cashflow_log";
        String[] dims = bal ? BAL_DIMS : CF_DIMS;
        String[] amts = bal ? BAL_AMTS : CF_AMTS;
        StringBuilder sql = new StringBuilder("select ").append(String.join(",", dims));
        for (String amt : amts) {
            sql.append(",sum(").append(amt).append(") ").append(amt);
        }
        sql.append(" from ").append(logTable).append(" where forgid=? and fbooktypeid=? and fperiodid=? and fcalculated='0' group by ")
                .append(String.join(",", dims));
        Object[] book = {orgId, bookTypeId, periodId};
        List<Object[]> groups = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(CalculatorCFs.class.getName(), GL, sql.toString(), book)) {
            for (Row row : ds) {
                Object[] values = new Object[dims.length + amts.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                groups.add(values);
            }
        }
        for (Object[] group : groups) {
            if (bal) {
                applyBalance(orgId, bookTypeId, periodId, group);
            } else {
                applyCashflow(orgId, bookTypeId, periodId, group);
            }
        }
        DB.execute(GL, "update " + logTable + " set fcalculated='1' where forgid=? and fbooktypeid=? and fperiodid=? and fcalculated='0'", book);
    }

    /**
     * Rebuilds a period from all its logs: the movement of the period's rows is taken out of the
     * balances (as a log of the opposite amounts would be folded in) and its logs are folded in again.
     */
    public static void recalculate(long orgId, long bookTypeId, long periodId, String logEntity) {
        boolean bal = "gl_balance_log".equals(logEntity);
        String[] dims = bal ? BAL_DIMS : CF_DIMS;
        String[] amts = bal ? BAL_AMTS : CF_AMTS;
        List<Object[]> groups = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(CalculatorCFs.class.getName(), GL, "select " + String.join(",", dims) + "," + String.join(",", amts)
                + " from " + (bal ? "t_gl_balance" : "t_gl_cashflow") + " where forgid=? and fbooktypeid=? and fperiodid=?",
                new Object[] {orgId, bookTypeId, periodId})) {
            for (Row row : ds) {
                Object[] values = new Object[dims.length + amts.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = i < dims.length ? row.get(i) : dec(row.get(i)).negate();
                }
                groups.add(values);
            }
        }
        for (Object[] group : groups) {
            if (bal) {
                applyBalance(orgId, bookTypeId, periodId, group);
            } else {
                applyCashflow(orgId, bookTypeId, periodId, group);
            }
        }
        DB.execute(GL, "update t_" + logEntity + " set fcalculated='0' where forgid=? and fbooktypeid=? and fperiodid=?",
                new Object[] {orgId, bookTypeId, periodId});
        calculator(orgId, bookTypeId, periodId, logEntity, false);
    }

    private static void applyBalance(long orgId, long bookTypeId, long periodId, Object[] g) {
        BigDecimal debitFor = dec(g[7]), creditFor = dec(g[8]), debitLocal = dec(g[9]), creditLocal = dec(g[10]);
        BigDecimal debitQty = dec(g[11]), creditQty = dec(g[12]);
        BigDecimal endFor = debitFor.subtract(creditFor), endLocal = debitLocal.subtract(creditLocal), endQty = debitQty.subtract(creditQty);
        long id = periodRow("t_gl_balance", BAL_DIMS, orgId, bookTypeId, periodId, g, BAL_ENDS, BAL_BEGINS, BAL_YEARS);
        Object[] year = {debitFor, debitLocal, creditFor, creditLocal};
        DB.execute(GL, "update t_gl_balance set fdebitfor=fdebitfor+?,fcreditfor=fcreditfor+?,fdebitlocal=fdebitlocal+?,"
                + "fcreditlocal=fcreditlocal+?,fdebitqty=fdebitqty+?,fcreditqty=fcreditqty+?,fcount=fcount+?,fendfor=fendfor+?,"
                + "fendlocal=fendlocal+?,fendqty=fendqty+?," + YEAR_SET + ",fmodifytime=? where fid=?",
                concat(new Object[] {debitFor, creditFor, debitLocal, creditLocal, debitQty, creditQty, g[13], endFor, endLocal, endQty},
                        year, new Date(), id));
        Object[] key = key(orgId, bookTypeId, g, BAL_DIMS);
        DB.execute(GL, "update t_gl_balance set fbeginfor=fbeginfor+?,fbeginlocal=fbeginlocal+?,fbeginqty=fbeginqty+?,fendfor=fendfor+?,"
                + "fendlocal=fendlocal+?,fendqty=fendqty+? where " + where(BAL_DIMS) + " and fperiodid>?",
                concat(new Object[] {endFor, endLocal, endQty, endFor, endLocal, endQty}, key, periodId));
        DB.execute(GL, "update t_gl_balance set " + YEAR_SET + " where " + where(BAL_DIMS) + SAME_YEAR_LATER,
                concat(year, key, periodId, periodId));
    }

    private static void applyCashflow(long orgId, long bookTypeId, long periodId, Object[] g) {
        BigDecimal amount = dec(g[9]), amountFor = dec(g[10]);
        long id = periodRow("t_gl_cashflow", CF_DIMS, orgId, bookTypeId, periodId, g, new String[0], new String[0], CF_YEARS);
        DB.execute(GL, "update t_gl_cashflow set famount=famount+?,famountfor=famountfor+?,fcount=fcount+?,fyearamount=fyearamount+?,"
                + "fyearamountfor=fyearamountfor+?,fmodifytime=? where fid=?",
                new Object[] {amount, amountFor, g[11], amount, amountFor, new Date(), id});
        DB.execute(GL, "update t_gl_cashflow set fyearamount=fyearamount+?,fyearamountfor=fyearamountfor+? where " + where(CF_DIMS)
                + SAME_YEAR_LATER,
                concat(new Object[] {amount, amountFor}, key(orgId, bookTypeId, g, CF_DIMS), periodId, periodId));
    }

    /**
     * An opening balance: the begin balances (original, local, quantity) of the dimension's row of
     * the period (a book's start period) become the given ones, made if need be (not for zero);
     * its end and the balances of the later rows move by the change. The row's year debits and
     * credits (original, local) become the four amounts after them with the row's own debits and
     * credits added, and those of the later rows of the year move by the change. dims: account,
     * account table, currency, assist group, measure unit, common assists 1 and 2.
     */
    public static void initBalance(long orgId, long bookTypeId, long periodId, Object[] dims, BigDecimal[] amounts) {
        String cur = "select fid,fbeginfor,fbeginlocal,fbeginqty,fdebitfor,fdebitlocal,fcreditfor,fcreditlocal," + String.join(",", BAL_YEARS)
                + " from t_gl_balance where " + where(BAL_DIMS) + " and fperiodid=?";
        Object[] key = key(orgId, bookTypeId, dims, BAL_DIMS);
        boolean zero = Arrays.stream(amounts).allMatch(v -> v.signum() == 0);
        try (DataSet ds = DB.queryDataSet(CalculatorCFs.class.getName(), GL, cur, concat(key, new Object[0], periodId))) {
            if (zero && !ds.hasNext()) {
                return;
            }
        }
        long id = periodRow("t_gl_balance", BAL_DIMS, orgId, bookTypeId, periodId, dims, BAL_ENDS, BAL_BEGINS, BAL_YEARS);
        Object[] change = new Object[6];
        Object[] year = new Object[4];
        try (DataSet ds = DB.queryDataSet(CalculatorCFs.class.getName(), GL, cur, concat(key, new Object[0], periodId))) {
            Row row = ds.next();
            for (int i = 0; i < 3; i++) {
                change[i] = amounts[i].subtract(dec(row.get(i + 1)));
                change[i + 3] = change[i];
            }
            for (int i = 0; i < 4; i++) {
                year[i] = amounts[i + 3].add(dec(row.get(i + 4))).subtract(dec(row.get(i + 8)));
            }
        }
        String set = "fbeginfor=fbeginfor+?,fbeginlocal=fbeginlocal+?,fbeginqty=fbeginqty+?,fendfor=fendfor+?,fendlocal=fendlocal+?,fendqty=fendqty+?";
        DB.execute(GL, "update t_gl_balance set " + set + "," + YEAR_SET + ",fmodifytime=? where fid=?", concat(change, year, new Date(), id));
        DB.execute(GL, "update t_gl_balance set " + set + " where " + where(BAL_DIMS) + " and fperiodid>?", concat(change, key, periodId));
        DB.execute(GL, "update t_gl_balance set " + YEAR_SET + " where " + where(BAL_DIMS) + SAME_YEAR_LATER, concat(year, key, periodId, periodId));
    }

    /**
     * The id of the balance row of the dimension that starts at the period, made if there is none:
     * split off the row that covers the period (its ends become the new row's begins and ends, its
     * year columns are carried only within the same year), or else new with zero balances up to
     * the next row or open.
     */
    private static long periodRow(String table, String[] dims, long orgId, long bookTypeId, long periodId, Object[] g,
            String[] ends, String[] begins, String[] years) {
        Object[] key = key(orgId, bookTypeId, g, dims);
        List<String> carried = new ArrayList<>(Arrays.asList(ends));
        carried.addAll(Arrays.asList(years));
        Long prev = null;
        Long next = null;
        Object[] cover = null;
        long coverEnd = 0L;
        long coverStart = 0L;
        try (DataSet ds = DB.queryDataSet(CalculatorCFs.class.getName(), GL, "select fid,fperiodid,fendperiodid," + String.join(",", carried)
                + " from " + table + " where " + where(dims) + " order by fperiodid", key)) {
            for (Row row : ds) {
                long start = row.getLong("fperiodid");
                if (start == periodId) {
                    return row.getLong("fid");
                }
                if (start < periodId && row.getLong("fendperiodid") >= periodId) {
                    cover = new Object[carried.size()];
                    for (int i = 0; i < cover.length; i++) {
                        cover[i] = row.get(carried.get(i));
                    }
                    prev = row.getLong("fid");
                    coverStart = start;
                    coverEnd = row.getLong("fendperiodid");
                } else if (start > periodId && next == null) {
                    next = start;
                }
            }
        }
        long endPeriod = cover != null ? coverEnd : next != null ? previousPeriod(next) : GLUtil.MAX_PERIOD;
        boolean carryYears = false;
        if (prev != null) {
            DB.execute(GL, "update " + table + " set fendperiodid=? where fid=?", new Object[] {previousPeriod(periodId), prev});
            carryYears = sameYear(coverStart, periodId);
        }
        List<String> to = new ArrayList<>(Arrays.asList(begins));
        to.addAll(carried);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < to.size(); i++) {
            boolean year = i >= begins.length + ends.length;
            Object carriedValue = cover == null ? null : cover[i < begins.length ? i : i - begins.length];
            values.add(carriedValue == null || year && !carryYears ? BigDecimal.ZERO : carriedValue);
        }
        long id = DB.genLongId(table);
        String cols = "fid,forgid,fbooktypeid," + String.join(",", dims) + ",fperiodid,fendperiodid," + String.join(",", to);
        Object[] all = concat(concat(new Object[] {id}, key, periodId, endPeriod), values.toArray());
        DB.execute(GL, "insert into " + table + " (" + cols + ") values (" + String.join(",", Collections.nCopies(all.length, "?"))
                + ")", all);
        return id;
    }

    private static boolean sameYear(long periodId, long otherPeriodId) {
        try (DataSet ds = DB.queryDataSet(CalculatorCFs.class.getName(), GL,
                "select count(distinct fperiodyear) from t_bd_period where fid in (?,?)", new Object[] {periodId, otherPeriodId})) {
            return ds.next().getLong(0) == 1L;
        }
    }

    /** The period before the given one in its period type. */
    private static long previousPeriod(long periodId) {
        DynamicObject prev = PeriodUtil.getPreviousPeriod(periodId);
        return prev == null ? 0L : prev.getLong("id");
    }

    private static String where(String[] dims) {
        StringBuilder sb = new StringBuilder("forgid=? and fbooktypeid=?");
        for (String dim : dims) {
            sb.append(" and ").append(dim).append("=?");
        }
        return sb.toString();
    }

    private static Object[] key(long orgId, long bookTypeId, Object[] g, String[] dims) {
        return concat(new Object[] {orgId, bookTypeId}, Arrays.copyOf(g, dims.length));
    }

    private static Object[] concat(Object[] a, Object[] b, Object... more) {
        Object[] all = Arrays.copyOf(a, a.length + b.length + more.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        System.arraycopy(more, 0, all, a.length + b.length, more.length);
        return all;
    }

    private static BigDecimal dec(Object v) {
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}

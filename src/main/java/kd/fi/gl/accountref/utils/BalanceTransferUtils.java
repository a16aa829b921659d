/*
 * Moves a book's account balances (t_gl_balance) from an old account table to a new one from a
 * period on: a balance row of the old table that covers the period is split there (the part from
 * the period on begins with the row's end balance and has no movement); the rows from the period
 * on take the new table and the new account that the reference gives for their account (rows of
 * accounts without one stay). The caller holds the balance lock. A book has account-table versions
 * when gl_book_version holds a row of its org and book type.
 */
package kd.fi.gl.accountref.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accountref.constant.BalTransferType;

public final class BalanceTransferUtils {
    private static final DBRoute GL = DBRoute.of("gl");

    private BalanceTransferUtils() {
    }

    public static void transBalWithoutBalLock(long orgId, long bookTypeId, Date periodEndDate, long periodId, AccountTableRef ref,
            BalTransferType type) {
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(BalanceTransferUtils.class.getName(), GL, "select b.fid, b.fperiodid, a.fmasterid from t_gl_balance b"
                + " join t_bd_account a on a.fid = b.faccountid where b.forgid = ? and b.fbooktypeid = ? and b.faccounttableid = ?"
                + " and b.fendperiodid >= ?", new Object[] {orgId, bookTypeId, ref.getOldTableId(), periodId})) {
            for (Row row : ds) {
                rows.add(new Object[] {row.getLong(0), row.getLong(1), ref.getNewAccountId(row.getLong(2))});
            }
        }
        List<String> others = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(BalanceTransferUtils.class.getName(), GL, "select * from t_gl_balance where 1 = 0")) {
            for (String column : ds.getRowMeta().getFieldNames()) {
                if (!"fid".equalsIgnoreCase(column)) {
                    others.add(column);
                }
            }
        }
        String columns = String.join(",", others);
        DynamicObject previous = PeriodUtil.getPreviousPeriod(periodId);
        Long previousId = previous == null ? null : previous.getLong("id");
        for (Object[] row : rows) {
            if (row[2] == null) {
                continue;
            }
            long id = (Long) row[0];
            if ((Long) row[1] < periodId) {
                long split = DB.genLongId("t_gl_balance");
                DB.execute(GL, "insert into t_gl_balance (fid," + columns + ") select cast(? as bigint)," + columns + " from t_gl_balance where fid = ?",
                        new Object[] {split, id});
                DB.execute(GL, "update t_gl_balance set fendperiodid = ? where fid = ?", new Object[] {previousId, id});
                DB.execute(GL, "update t_gl_balance set fperiodid = ?, fbeginfor = fendfor, fbeginlocal = fendlocal, fbeginqty = fendqty,"
                        + " fdebitfor = 0, fcreditfor = 0, fdebitlocal = 0, fcreditlocal = 0, fdebitqty = 0, fcreditqty = 0, fcount = 0"
                        + " where fid = ?", new Object[] {periodId, split});
                id = split;
            }
            DB.execute(GL, "update t_gl_balance set faccountid = ?, faccounttableid = ?, fmodifytime = ? where fid = ?",
                    new Object[] {row[2], ref.getNewTableId(), new Date(), id});
        }
    }

    public static boolean isAccountTableVersion(long orgId, long bookTypeId) {
        return QueryServiceHelper.exists("gl_book_version",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
    }
}

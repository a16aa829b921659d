/*
 * Balance carry-over vouchers (source type "c"): the log of which carry-over voucher was booked in
 * which org, book type and period (gl_balcarryoverlog).
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BalanceCarryOverUtils {

    public static void writeLog(DynamicObject[] vouchers, OperateOption option) {
        Date now = new Date();
        DB.executeBatch(DBRoute.of("gl"), "insert into t_gl_balcarryoverlog (fid, fvoucherid, forgid, fbooktypeid, fperiodid, fcreatetime)"
                + " values (?, ?, ?, ?, ?, ?)", Arrays.stream(vouchers).filter(v -> "c".equals(v.getString("sourcetype")))
                .map(v -> new Object[] {DB.genLongId("t_gl_balcarryoverlog"), v.getLong("id"), v.getLong("org_id"),
                        v.getLong("booktype_id"), v.getLong("period_id"), now}).collect(Collectors.toList()));
    }

    /** The deleted vouchers are no longer booked carry-overs. */
    public static void removeLog(DynamicObject[] vouchers) {
        DB.executeBatch(DBRoute.of("gl"), "delete from t_gl_balcarryoverlog where fvoucherid=?",
                Arrays.stream(vouchers).map(v -> new Object[] {v.getLong("id")}).collect(Collectors.toList()));
    }
}

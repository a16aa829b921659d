/*
 * Keeps the voucher count log (t_gl_vouchercountlog), from which the number of vouchers per org,
 * book type, period and bill status is summed without reading the vouchers. An operation that
 * changes vouchers logs them twice: before the change, each voucher as the database still holds
 * it counts -1 (a new voucher is not there yet and logs nothing); after the change, each voucher
 * as it now is counts +1. Each row names the operation.
 */
package kd.fi.gl.voucher.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class VoucherCountHelper {
    private static final String INSERT_SQL = "insert into t_gl_vouchercountlog (fid, fvoucherid, forgid, fbooktypeid, fperiodid, "
            + "fbillstatus, faction, fcount, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private VoucherCountHelper() {
    }

    public static void createChangeLog(DynamicObject[] vouchers, String action, boolean before) {
        if (vouchers == null || vouchers.length == 0) {
            return;
        }
        List<Object[]> rows = new ArrayList<>(vouchers.length);
        Date now = new Date();
        if (before) {
            List<Long> ids = Arrays.stream(vouchers).map(v -> v.getLong("id")).filter(id -> id != 0L).collect(Collectors.toList());
            if (ids.isEmpty()) {
                return;
            }
            for (DynamicObject stored : QueryServiceHelper.query("gl_voucher", "id, org, booktype, period, billstatus",
                    new QFilter("id", "in", ids).toArray())) {
                rows.add(new Object[]{0L, stored.getLong("id"), stored.getLong("org"), stored.getLong("booktype"),
                        stored.getLong("period"), stored.getString("billstatus"), action, -1, now});
            }
        } else {
            for (DynamicObject v : vouchers) {
                rows.add(new Object[]{0L, v.getLong("id"), v.getLong("org_id"), v.getLong("booktype_id"), v.getLong("period_id"),
                        v.getString("billstatus"), action, 1, now});
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        long[] logIds = DB.genLongIds("t_gl_vouchercountlog", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i)[0] = logIds[i];
        }
        DB.executeBatch(DBRoute.of("gl"), INSERT_SQL, rows);
    }
}

/*
 * The relations between vouchers and the bills of other types they come from (heterogeneous
 * relations, t_gl_isomerismrelation): one row per voucher that names a source bill and its bill
 * type. insertIsomerismRelation writes the rows of the saved vouchers anew, so a voucher saved
 * again keeps one row that follows its current source.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public final class ImrVoucherUtil {

    private ImrVoucherUtil() {
    }

    public static void insertIsomerismRelation(OperateOption option, DynamicObject[] vouchers) {
        Set<Long> voucherIds = new HashSet<>(vouchers.length);
        List<Object[]> rows = new ArrayList<>(vouchers.length);
        for (DynamicObject v : vouchers) {
            long srcBillId = v.getLong("sourcebill");
            String srcBillType = v.getString("sourcebilltype_id");
            voucherIds.add(v.getLong("id"));
            if (srcBillId != 0L && srcBillType != null && !srcBillType.isEmpty()) {
                rows.add(new Object[]{0L, v.getLong("id"), srcBillType, srcBillId});
            }
        }
        if (voucherIds.isEmpty()) {
            return;
        }
        deleteIsomerismRelation(voucherIds);
        if (rows.isEmpty()) {
            return;
        }
        long[] ids = DB.genLongIds("t_gl_isomerismrelation", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i)[0] = ids[i];
        }
        DB.executeBatch(DBRoute.of("gl"), "insert into t_gl_isomerismrelation (fid, fvoucherid, fsrcbilltype, fsrcbillid) values (?, ?, ?, ?)",
                rows);
    }

    public static void deleteIsomerismRelation(Set<Long> voucherIds) {
        SqlBuilder delete = new SqlBuilder();
        delete.appendIn("delete from t_gl_isomerismrelation where fvoucherid ", new ArrayList<>(voucherIds));
        DB.execute(DBRoute.of("gl"), delete.getSQL(), delete.getParams());
    }
}

/*
 * The write-off between a voucher and the voucher that reverses it, kept in gl_reverserelation. A
 * saved reversing voucher's relation is written not yet in effect; it takes effect as the reversal
 * is submitted or un-voided, goes out of effect as it is voided and goes with it when it is deleted.
 */
package kd.fi.gl.business.service.voucher.writeoff;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class WriteOffService {

    /** Saved reversing vouchers: their relations to the vouchers they reverse, not yet in effect. */
    public static void insertRelations(List<DynamicObject> reverseVouchers) {
        DB.executeBatch(DBRoute.of("gl"),
                "insert into t_gl_reverserelation (fid, fsrcentity, ftargentity, fagainsttype, fiseffective) values (?, ?, ?, ?, '0')",
                reverseVouchers.stream().map(v -> new Object[] {DB.genLongId("t_gl_reverserelation"), v.getLong("sourcebill"),
                        v.getLong("id"), v.getString("againsttype")}).collect(Collectors.toList()));
    }

    /** Submitted reversing vouchers: their relations to the vouchers they reverse take effect. */
    public static void submit(List<DynamicObject> reverseVouchers) {
        setEffective(reverseVouchers, "1");
    }

    /** Un-voided reversing vouchers. */
    public static void effective(List<DynamicObject> reverseVouchers) {
        setEffective(reverseVouchers, "1");
    }

    /** Voided reversing vouchers. */
    public static void ineffective(List<DynamicObject> reverseVouchers) {
        setEffective(reverseVouchers, "0");
    }

    /** Deleted reversing vouchers. */
    public static void delete(List<DynamicObject> reverseVouchers) {
        DB.executeBatch(DBRoute.of("gl"), "delete from t_gl_reverserelation where ftargentity=?", ids(reverseVouchers));
    }

    private static void setEffective(List<DynamicObject> reverseVouchers, String effective) {
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_reverserelation set fiseffective=? where ftargentity=?",
                reverseVouchers.stream().map(v -> new Object[] {effective, v.getLong("id")}).collect(Collectors.toList()));
    }

    private static List<Object[]> ids(List<DynamicObject> vouchers) {
        return vouchers.stream().map(v -> new Object[] {v.getLong("id")}).collect(Collectors.toList());
    }
}

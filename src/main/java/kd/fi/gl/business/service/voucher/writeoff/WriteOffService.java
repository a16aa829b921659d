/*
 * The write-off between a voucher and the voucher that reverses it, kept in gl_reverserelation.
 */
package kd.fi.gl.business.service.voucher.writeoff;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class WriteOffService {

    /** Submitted reversing vouchers: their relations to the vouchers they reverse take effect. */
    public static void submit(List<DynamicObject> reverseVouchers) {
        if (reverseVouchers.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_reverserelation set fiseffective='1' where ftargentity=?",
                reverseVouchers.stream().map(v -> new Object[] {v.getLong("id")}).collect(Collectors.toList()));
    }
}

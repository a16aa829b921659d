/*
 * The vouchers a voucher is related to: for a reversal voucher, the vouchers it reverses, as the
 * reverse relations (gl_reverserelation) record them.
 */
package kd.fi.gl.voucher.relation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherRelationHelper {

    private VoucherRelationHelper() {
    }

    public static List<VchRelationId> getVoucherRelationIds(long vchId) {
        List<VchRelationId> ids = new ArrayList<>(2);
        for (DynamicObject row : QueryServiceHelper.query("gl_reverserelation", "srcentity",
                new QFilter[]{new QFilter("targentity", "=", vchId)}, null)) {
            ids.add(new VchRelationId(row.getLong("srcentity")));
        }
        return ids;
    }
}

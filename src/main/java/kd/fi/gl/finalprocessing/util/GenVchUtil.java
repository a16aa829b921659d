/*
 * Voucher checks before a period-end scheme generates vouchers.
 */
package kd.fi.gl.finalprocessing.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.VoucherRelationTypeEnum;

public final class GenVchUtil {

    private GenVchUtil() {
    }

    /** True when a voucher that the scheme generated in the period (by that kind of link) is still temporary (A). */
    public static boolean existsRelationTempVoucher(VoucherRelationTypeEnum type, long schemeId, long periodId) {
        List<Long> voucherIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_voucherrelation", "targentity", new QFilter[]{
                new QFilter("srcentity", "=", schemeId), new QFilter("period", "=", periodId),
                new QFilter("relationtype", "=", type.getValue())})) {
            voucherIds.add(row.getLong("targentity"));
        }
        return !voucherIds.isEmpty() && QueryServiceHelper.exists("gl_voucher",
                new QFilter[]{new QFilter("id", "in", voucherIds), new QFilter("billstatus", "=", "A")});
    }

    /** True when the org's book of the book type has an unposted voucher in the period. */
    public static boolean existsNonPostVoucher(long orgId, long bookTypeId, long periodId) {
        return QueryServiceHelper.exists("gl_voucher", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", bookTypeId), new QFilter("period", "=", periodId),
                new QFilter("ispost", "=", false)});
    }
}

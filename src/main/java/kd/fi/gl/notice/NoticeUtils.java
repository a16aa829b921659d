/*
 * The intercompany notices of vouchers (gl_acnotice: account current, gl_cfnotice: cash flow),
 * each with its check status (1: checked).
 */
package kd.fi.gl.notice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class NoticeUtils {

    /** Of the vouchers, those with a checked notice of either kind. */
    public static Set<Long> getNoticeCheckedVoucherIdSet(List<Long> voucherIds) {
        Set<Long> checked = new HashSet<>();
        if (voucherIds.isEmpty()) {
            return checked;
        }
        for (String entity : new String[] {"gl_acnotice", "gl_cfnotice"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "voucher", new QFilter[] {
                    new QFilter("voucher", "in", voucherIds), new QFilter("checkstatus", "=", "1")})) {
                checked.add(row.getLong("voucher"));
            }
        }
        return checked;
    }

    public static void deleteNoticeByVoucherIds(String noticeEntity, List<Long> voucherIds) {
        if (!voucherIds.isEmpty()) {
            DeleteServiceHelper.delete(noticeEntity, new QFilter("voucher", "in", voucherIds).toArray());
        }
    }
}

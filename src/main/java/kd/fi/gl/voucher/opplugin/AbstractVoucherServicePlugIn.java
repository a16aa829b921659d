/*
 * Base of the voucher operation plug-ins, with the index upkeep that several voucher operations
 * share. updateTempVoucherIndex refreshes the base-data module's index of unposted vouchers for
 * the given vouchers (id and org). getNewCfIds reads, from the database, the cash-flow items
 * (main and supplementary) that the entries of each voucher name, with an empty set for a voucher
 * whose entries name none.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.voucher.TempVoucherService;

public abstract class AbstractVoucherServicePlugIn extends AbstractOperationServicePlugIn {

    public static void updateTempVoucherIndex(DynamicObject[] vouchers) {
        if (vouchers == null || vouchers.length == 0) {
            return;
        }
        Set<Long> voucherIds = new HashSet<>(vouchers.length);
        Map<Long, Long> vId2orgId = new HashMap<>(vouchers.length);
        for (DynamicObject v : vouchers) {
            voucherIds.add(v.getLong("id"));
            vId2orgId.put(v.getLong("id"), v.getLong("org_id"));
        }
        TempVoucherService.updateOrInsert(voucherIds, vId2orgId);
    }

    public static Map<Long, Set<Long>> getNewCfIds(Set<Long> voucherIds) {
        Map<Long, Set<Long>> result = new HashMap<>(voucherIds.size());
        for (Long id : voucherIds) {
            result.put(id, new HashSet<>(4));
        }
        if (voucherIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id, entries.maincfitem maincfitem, entries.suppcfitem suppcfitem",
                new QFilter("id", "in", voucherIds).toArray())) {
            Set<Long> items = result.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4));
            if (row.getLong("maincfitem") != 0L) {
                items.add(row.getLong("maincfitem"));
            }
            if (row.getLong("suppcfitem") != 0L) {
                items.add(row.getLong("suppcfitem"));
            }
        }
        return result;
    }
}

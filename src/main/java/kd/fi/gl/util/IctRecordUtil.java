/*
 * The intercompany reconciliation records that hang on vouchers (gl_ictrecord: a voucher and the
 * entry the downstream reconciliation data was taken from); the records of un-audited vouchers go.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class IctRecordUtil {

    private IctRecordUtil() {
    }

    /** The records of the given vouchers, by voucher and entry. */
    public static IctDataResult findIctData(List<DynamicObject> vouchers) {
        Set<Long> ids = vouchers.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        IctDataResult result = new IctDataResult();
        for (DynamicObject row : QueryServiceHelper.query("gl_ictrecord", "voucherid,entryid",
                new QFilter("voucherid", "in", ids).toArray())) {
            result.entryIds.computeIfAbsent(row.getLong("voucherid"), id -> new HashSet<>()).add(row.getLong("entryid"));
        }
        return result;
    }

    /** The vouchers that downstream reconciliation data was taken from. */
    public static Set<Long> getBlockedCfVoucherIds(Set<Long> voucherIds) {
        if (voucherIds.isEmpty()) {
            return Collections.emptySet();
        }
        return QueryServiceHelper.query("gl_ictrecord", "voucherid", new QFilter("voucherid", "in", voucherIds).toArray())
                .stream().map(r -> r.getLong("voucherid")).collect(Collectors.toSet());
    }

    /** Un-audited vouchers hand no data downstream: their records are dropped. */
    public static void handleAntiAuditIctRecord(DynamicObject[] vouchers) {
        Set<Long> ids = Arrays.stream(vouchers).map(v -> v.getLong("id")).collect(Collectors.toSet());
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("gl_ictrecord", new QFilter("voucherid", "in", ids).toArray());
        }
    }

    public static class IctDataResult {
        private final Map<Long, Set<Long>> entryIds = new HashMap<>();

        public boolean isEmpty() {
            return entryIds.isEmpty();
        }

        public Set<Long> getVoucherIds() {
            return entryIds.keySet();
        }

        public Set<Long> getEntryIdsByVoucher(Long voucherId) {
            return entryIds.getOrDefault(voucherId, Collections.emptySet());
        }
    }
}

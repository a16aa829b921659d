/*
 * Stand-in for the finance base-data module's index of unposted vouchers: a plain recorder.
 * updateOrInsert keeps, per voucher, its org, replacing what was kept before, and logs it.
 */
package kd.fi.bd.service.voucher;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TempVoucherService {
    private static final Log LOG = LogFactory.getLog(TempVoucherService.class);
    /** Voucher id -> org id. */
    private static final Map<Long, Long> ORGS = new ConcurrentHashMap<>();

    public static void updateOrInsert(Set<Long> voucherIds, Map<Long, Long> vId2orgId) {
        for (Long id : voucherIds) {
            ORGS.put(id, vId2orgId.getOrDefault(id, 0L));
        }
        LOG.info("temp voucher index: {}", vId2orgId);
    }

    public static void deleteByIds(Long[] voucherIds) {
        for (Long id : voucherIds) {
            ORGS.remove(id);
        }
        LOG.info("temp voucher index deleted: {}", java.util.Arrays.toString(voucherIds));
    }
}

/*
 * Stand-in for the finance base-data module's cash-flow index of unposted vouchers: a plain
 * recorder. updateOrInsert keeps, per voucher, its org and the cash-flow items its entries name
 * (a voucher whose item set is null keeps none), replacing what was kept before, and logs it.
 */
package kd.fi.bd.service.voucher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TempVoucherCFService {
    private static final Log LOG = LogFactory.getLog(TempVoucherCFService.class);
    /** Voucher id -> org id. */
    private static final Map<Long, Long> ORGS = new ConcurrentHashMap<>();
    /** Voucher id -> the cash-flow item ids of its entries. */
    private static final Map<Long, Set<Long>> ITEMS = new ConcurrentHashMap<>();

    public static void updateOrInsert(Set<Long> voucherIds, Map<Long, Long> vId2orgId, Map<Long, Set<Long>> voucher2Cashflow) {
        for (Long id : voucherIds) {
            if (id == null) {
                continue;
            }
            ORGS.put(id, vId2orgId.getOrDefault(id, 0L));
            Set<Long> items = voucher2Cashflow.get(id);
            ITEMS.put(id, items == null ? Collections.emptySet() : new HashSet<>(items));
        }
        LOG.info("temp voucher cash-flow index: {}", voucher2Cashflow);
    }

    public static void deleteByIds(Long[] voucherIds) {
        for (Long id : voucherIds) {
            ORGS.remove(id);
            ITEMS.remove(id);
        }
        LOG.info("temp voucher cash-flow index deleted: {}", java.util.Arrays.toString(voucherIds));
    }
}

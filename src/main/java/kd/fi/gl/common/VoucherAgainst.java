/*
 * Reversal (write-off) vouchers: a voucher with isreverse reverses the voucher its sourcebill
 * names; its entry with seq n takes back, with the opposite sign, the local amount of the source
 * entry with seq n. An entry may take back no more than the source entry's remaining balance, that
 * is its amount less what other stored reversals of the same source took back. The batch checks of
 * the save put the balances and the sources in the thread cache (REVERSE_INFO, REVERSEVOU_DYN).
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.util.GLApp;

public final class VoucherAgainst {

    private VoucherAgainst() {
    }

    /** True when the operation comes from business bills (the "isdap" option is present). */
    public static boolean isFromDapOption(OperateOption option) {
        return option != null && option.containsVariable("isdap");
    }

    /**
     * The remaining balance of each entry (by seq) of each source voucher, by source id, counting
     * the stored reversals of those sources other than the given reversal vouchers.
     */
    public static Map<Long, Map<Integer, WriteOffBalance>> judgeBalanceBatch(Map<Long, DynamicObject> sourceVouchers,
            Set<Long> reverseVoucherIds) {
        Map<Long, Map<Integer, WriteOffBalance>> balances = new HashMap<>(sourceVouchers.size());
        for (DynamicObject source : sourceVouchers.values()) {
            Map<Integer, WriteOffBalance> entries = new HashMap<>();
            for (DynamicObject entry : source.getDynamicObjectCollection("entries")) {
                entries.put(entry.getInt("seq"), new WriteOffBalance(netDebit(entry), entry));
            }
            balances.put(source.getLong("id"), entries);
        }
        if (sourceVouchers.isEmpty()) {
            return balances;
        }
        for (DynamicObject reversal : BusinessDataServiceHelper.load("gl_voucher", "sourcebill,entries", new QFilter[]{
                new QFilter("isreverse", "=", true), new QFilter("sourcebill", "in", sourceVouchers.keySet())})) {
            if (reverseVoucherIds.contains(reversal.getLong("id"))) {
                continue;
            }
            Map<Integer, WriteOffBalance> entries = balances.get(reversal.getLong("sourcebill"));
            for (DynamicObject entry : reversal.getDynamicObjectCollection("entries")) {
                WriteOffBalance balance = entries.get(entry.getInt("seq"));
                if (balance != null) {
                    balance.writeOff(netDebit(entry));
                }
            }
        }
        return balances;
    }

    /**
     * Checks a reversal voucher against its source; returns the error text, or "" when it passes.
     * With fromBatch the source and its balances are taken from the thread cache that the batch
     * filled; otherwise they are worked out for this voucher alone. A reversal that comes from business
     * bills (fromDap) is checked alike.
     */
    @SuppressWarnings("unchecked")
    public static String saveValidator(DynamicObject voucher, boolean fromBatch, boolean fromDap) {
        long sourceId = voucher.getLong("sourcebill");
        Map<Long, DynamicObject> sources = null;
        Map<Long, Map<Integer, WriteOffBalance>> balances = null;
        if (fromBatch) {
            sources = ThreadCache.get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN));
            balances = ThreadCache.get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO));
        }
        if (sources == null || balances == null) {
            DynamicObject[] found = BusinessDataServiceHelper.load("gl_voucher", "entries",
                    new QFilter("id", "=", sourceId).toArray());
            sources = found.length == 0 ? Collections.emptyMap() : Collections.singletonMap(sourceId, found[0]);
            balances = judgeBalanceBatch(sources, Collections.singleton(voucher.getLong("id")));
        }
        if (!sources.containsKey(sourceId)) {
            return ResManager.loadKDString("冲销的原凭证不存在。", "VoucherAgainst_0", GLApp.instance.oppluginModule());
        }
        Map<Integer, WriteOffBalance> entryBalances = balances.getOrDefault(sourceId, Collections.emptyMap());
        StringBuilder errors = new StringBuilder();
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            WriteOffBalance balance = entryBalances.get(entry.getInt("seq"));
            BigDecimal takenBack = netDebit(entry).negate();
            if (balance != null && takenBack.abs().compareTo(balance.getRemaining().abs()) > 0) {
                errors.append(errors.length() == 0 ? "" : "\n").append(String.format(ResManager.loadKDString(
                        "第%s行冲销金额超过原凭证分录的可冲销余额。", "VoucherAgainst_1", GLApp.instance.oppluginModule()),
                        entry.getInt("seq")));
            }
        }
        return errors.toString();
    }

    private static BigDecimal netDebit(DynamicObject entry) {
        return entry.getBigDecimal("debitlocal").subtract(entry.getBigDecimal("creditlocal"));
    }
}

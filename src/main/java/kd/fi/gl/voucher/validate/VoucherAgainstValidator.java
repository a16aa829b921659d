/*
 * Checks vouchers before they are reversed and prepares the reversal: only an audited voucher
 * (status "C" as the database holds it) with something left to reverse may be reversed. For the
 * vouchers that pass it puts in the thread cache what the reversal operation reads: the current
 * periods of their books by period id, and the write-off balance of each of their entries (what
 * stored reversals left of it) by voucher id.
 */
package kd.fi.gl.voucher.validate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.vo.VoucherEntryPK;
import kd.fi.gl.voucher.writeoff.WriteOffBalanceMap;

public class VoucherAgainstValidator extends AbstractValidator {
    private final WriteOffTypeEnum writeOffType;

    public VoucherAgainstValidator(WriteOffTypeEnum writeOffType) {
        this.writeOffType = writeOffType;
    }

    @Override
    public void validate() {
        Map<Long, String> status = VoucherUtils.getStatusFromDB(this.dataEntities);
        Map<Long, DynamicObject> sources = new HashMap<>(this.dataEntities.length);
        Map<Long, ExtendedDataEntity> entities = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (!"C".equals(status.get(voucher.getLong("id")))) {
                addErrorMessage(entity, ResManager.loadKDString("只有已审核的凭证才能冲销。", "VoucherAgainstValidator_0", "fi-gl-opplugin", new Object[0]));
                continue;
            }
            sources.put(voucher.getLong("id"), voucher);
            entities.put(voucher.getLong("id"), entity);
        }
        Map<Long, Map<Integer, WriteOffBalance>> balances = VoucherAgainst.judgeBalanceBatch(sources, Collections.emptySet());
        Map<Long, WriteOffBalanceMap> sourceBalances = new HashMap<>(sources.size());
        Map<Object, DynamicObject> curPeriods = new HashMap<>(4);
        for (DynamicObject voucher : sources.values()) {
            WriteOffBalanceMap entryBalances = new WriteOffBalanceMap();
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                entryBalances.put(new VoucherEntryPK(entry), balances.get(voucher.getLong("id")).get(entry.getInt("seq")));
            }
            if (entryBalances.values().stream().noneMatch(WriteOffBalance::hasRemaining)) {
                addErrorMessage(entities.get(voucher.getLong("id")),
                        ResManager.loadKDString("凭证已全部冲销。", "VoucherAgainstValidator_1", "fi-gl-opplugin", new Object[0]));
                continue;
            }
            sourceBalances.put(voucher.getLong("id"), entryBalances);
            long curPeriodId = voucher.getDynamicObject("book").getLong("curperiod_id");
            curPeriods.computeIfAbsent(curPeriodId, id -> BusinessDataServiceHelper.loadSingle(id, "bd_period"));
        }
        ThreadCache.put(ThreadCacheKey.buildVchAgainstPeriodKey(), curPeriods);
        ThreadCache.put(ThreadCacheKey.buildVchAginstSourceBalKey(), sourceBalances);
    }
}

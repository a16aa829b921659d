/*
 * Refuses reversal vouchers made by hand for vouchers that the accounting platform (DAP,
 * sourcetype "4") generated from business bills: the platform tracks its vouchers from their
 * source bills, so such a voucher is reversed through the platform, whose reversal vouchers keep
 * sourcetype "4". The vouchers reversed are taken from the save validation's thread cache
 * (REVERSEVOU_DYN) when it holds them, else read from the database.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.util.GLApp;

public class DapReverseVoucherValidator extends AbstractValidator {
    private static final String DAP_SOURCE_TYPE = "4";

    @Override
    public void validate() {
        Map<Long, String> sourceTypes = new HashMap<>();
        Set<Long> unknown = new HashSet<>();
        Map<Long, DynamicObject> cached = ThreadCache.get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            long srcId = voucher.getLong("sourcebill");
            if (!voucher.getBoolean("isreverse") || srcId == 0L || DAP_SOURCE_TYPE.equals(voucher.getString("sourcetype"))) {
                continue;
            }
            DynamicObject src = cached == null ? null : cached.get(srcId);
            if (src != null) {
                sourceTypes.put(srcId, src.getString("sourcetype"));
            } else {
                unknown.add(srcId);
            }
        }
        if (!unknown.isEmpty()) {
            for (DynamicObject src : QueryServiceHelper.query("gl_voucher", "id, sourcetype", new QFilter("id", "in", unknown).toArray())) {
                sourceTypes.put(src.getLong("id"), src.getString("sourcetype"));
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            if (voucher.getBoolean("isreverse") && !DAP_SOURCE_TYPE.equals(voucher.getString("sourcetype"))
                    && DAP_SOURCE_TYPE.equals(sourceTypes.get(voucher.getLong("sourcebill")))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("被冲销的凭证由业务核算平台生成，请在来源单据上冲销，不能在总账手工冲销。",
                        "DapReverseVoucherValidator_0", GLApp.instance.oppluginModule()));
            }
        }
    }
}

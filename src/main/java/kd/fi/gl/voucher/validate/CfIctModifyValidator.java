/*
 * Rejects an operation on any voucher for which IctRecordUtil reports existing downstream
 * intercompany reconciliation data. validate collects the bill pk ids of all operated entities and
 * asks for the blocked subset in one batch call. It then attaches an error to each matching
 * entity, and the message includes the voucher number only when more than one voucher is being
 * processed.
 */
package kd.fi.gl.voucher.validate;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.util.IctRecordUtil;

/**
 * 拦截已存在下游内部交易对账数据的凭证操作。
 */
public class CfIctModifyValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取操作的凭证id
        Set<Long> voucherIds = Arrays.stream(this.dataEntities)
                .map(e -> e.getBillPkId())
                .map(Long.class::cast)
                .collect(Collectors.toSet());

        // 获取被阻止的凭证id
        Set<Long> blockedIds = IctRecordUtil.getBlockedCfVoucherIds(voucherIds);

        // With nothing blocked, every voucher passes and the id-to-entity map below is never
        // built.
        if (blockedIds.isEmpty()) {
            return;
        }

        // 转为map，减少遍历
        Map<Long, ExtendedDataEntity> dynMap = Arrays.stream(this.dataEntities)
                .collect(Collectors.toMap(x -> (Long) x.getBillPkId(), x -> x));

        // 批量操作时，提示信息中带凭证号
        boolean isBatch = this.dataEntities.length > 1;

        // 不允许操作已存在对账数据的凭证
        for (Long blockedId : blockedIds) {

            // 获取对应操作凭证动态对象
            ExtendedDataEntity extEntity = dynMap.get(blockedId);
            // Ids returned by the utility that are not among the operated entities get no message.
            if (extEntity == null) {
                continue;
            }

            // With a single voucher the user already knows which one failed, so the shorter
            // message without billno is used.
            if (isBatch) {
                String billNo = extEntity.getDataEntity().getString("billno");
                addMessage(extEntity,
                        ResManager.loadKDString("凭证%1$s：已存在下游内部交易对账数据，当前操作失败。", "VoucherIctDataChangeValidator_1", "fi-gl-opplugin", billNo),
                        ErrorLevel.Error);
            } else {
                addMessage(extEntity,
                        ResManager.loadKDString("已存在下游内部交易对账数据，当前操作失败。", "VoucherIctDataChangeValidator_0", "fi-gl-opplugin"),
                        ErrorLevel.Error);
            }
        }
    }

}

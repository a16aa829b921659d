/*
 * Refuses to save vouchers whose number repeats another voucher's in the same numbering group.
 * The code-rule step of the operation (VoucherCodeRuleOp) publishes the ids of such vouchers in
 * the thread cache under "voucherLoopRepeatIds"; without that entry there is nothing to refuse.
 */
package kd.fi.gl.voucher.validate;

import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLApp;

public class VoucherSaveNumberValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> repeatIds = ThreadCache.get("voucherLoopRepeatIds");
        if (repeatIds == null || repeatIds.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (repeatIds.contains(dataEntity.getDataEntity().getLong("id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("凭证号“%s”重复，请修改凭证号后再保存。", "VoucherSaveNumberValidator_0",
                        GLApp.instance.oppluginModule(), dataEntity.getDataEntity().getString("billno")));
            }
        }
    }
}

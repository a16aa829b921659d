/*
 * Checks vouchers before they are posted: only an audited voucher (status C) that is not posted yet
 * may be posted, and none of a closed period.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLUtil;

public class VoucherPostValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (!"C".equals(voucher.getString("billstatus"))) {
                addErrorMessage(entity, ResManager.loadKDString("只有已审核的凭证才能过账。", "VoucherPostValidator_0", "fi-gl-opplugin", new Object[0]));
            } else if (voucher.getBoolean("ispost")) {
                addErrorMessage(entity, ResManager.loadKDString("凭证已过账。", "VoucherPostValidator_1", "fi-gl-opplugin", new Object[0]));
            } else if (GLUtil.isClosePeriod(voucher.getLong("org_id"), voucher.getLong("booktype_id"), voucher.getLong("period_id"))) {
                addErrorMessage(entity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherPostValidator_2", "fi-gl-opplugin", new Object[0]));
            }
        }
    }
}

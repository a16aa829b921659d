/*
 * Checks vouchers before their audit is undone: only an audited voucher (status C) that is not
 * posted may be un-audited, and none of a closed period.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLUtil;

public class VoucherAntiAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (!"C".equals(voucher.getString("billstatus"))) {
                addErrorMessage(entity, ResManager.loadKDString("只有已审核的凭证才能反审核。", "VoucherAntiAuditValidator_0", "fi-gl-opplugin", new Object[0]));
            } else if (voucher.getBoolean("ispost")) {
                addErrorMessage(entity, ResManager.loadKDString("凭证已过账，请先反过账再反审核。", "VoucherAntiAuditValidator_1", "fi-gl-opplugin", new Object[0]));
            } else if (GLUtil.isClosePeriod(voucher.getLong("org_id"), voucher.getLong("booktype_id"), voucher.getLong("period_id"))) {
                addErrorMessage(entity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAntiAuditValidator_2", "fi-gl-opplugin", new Object[0]));
            }
        }
    }
}

/*
 * Checks vouchers before they are audited: only a submitted voucher (status B) may be audited, and
 * none of a closed period.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLUtil;

public class VoucherAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (!"B".equals(voucher.getString("billstatus"))) {
                addErrorMessage(entity, ResManager.loadKDString("只有已提交的凭证才能审核。", "VoucherAuditValidator_0", "fi-gl-opplugin", new Object[0]));
            } else if (GLUtil.isClosePeriod(voucher.getLong("org_id"), voucher.getLong("booktype_id"), voucher.getLong("period_id"))) {
                addErrorMessage(entity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAuditValidator_1", "fi-gl-opplugin", new Object[0]));
            }
        }
    }
}

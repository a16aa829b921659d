/*
 * Checks vouchers before they are un-voided: only a voided voucher (status "D" as the database
 * holds it) in an open period may be un-voided.
 */
package kd.fi.gl.voucher.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherAntiCancelValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, String> status = VoucherUtils.getStatusFromDB(this.dataEntities);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (!"D".equals(status.get(voucher.getLong("id")))) {
                addErrorMessage(entity, ResManager.loadKDString("只有已作废的凭证才能反作废。", "VoucherAntiCancelValidator_0", "fi-gl-opplugin", new Object[0]));
            } else if (GLUtil.isClosePeriod(voucher.getLong("org_id"), voucher.getLong("booktype_id"), voucher.getLong("period_id"))) {
                addErrorMessage(entity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAntiCancelValidator_1", "fi-gl-opplugin", new Object[0]));
            }
        }
    }
}

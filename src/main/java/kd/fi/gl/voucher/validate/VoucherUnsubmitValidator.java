/*
 * Checks vouchers before they are withdrawn (unsubmitted): only a voucher that is submitted (status
 * "B" as the database holds it) may be withdrawn.
 */
package kd.fi.gl.voucher.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherUnsubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, String> status = VoucherUtils.getStatusFromDB(this.dataEntities);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (!"B".equals(status.get(voucher.getLong("id")))) {
                addErrorMessage(entity, ResManager.loadKDString("只有已提交的凭证才能撤销。", "VoucherUnsubmitValidator_0", "fi-gl-opplugin", new Object[0]));
            }
        }
    }
}

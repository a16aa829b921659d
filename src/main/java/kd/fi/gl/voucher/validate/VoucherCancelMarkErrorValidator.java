/*
 * Checks vouchers before their error mark is removed: only a voucher marked as erroneous
 * (errorstatus 1) has a mark to remove.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class VoucherCancelMarkErrorValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            if (!"1".equals(entity.getDataEntity().getString("errorstatus"))) {
                addErrorMessage(entity, ResManager.loadKDString("凭证未标错，无需取消标错。", "VoucherCancelMarkErrorValidator_0", "fi-gl-opplugin", new Object[0]));
            }
        }
    }
}

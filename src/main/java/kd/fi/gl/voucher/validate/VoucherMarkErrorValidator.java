/*
 * Checks vouchers before they are marked as erroneous: only a submitted voucher (status B) not
 * marked yet may be marked.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class VoucherMarkErrorValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (!"B".equals(voucher.getString("billstatus"))) {
                addErrorMessage(entity, ResManager.loadKDString("只有已提交的凭证才能标错。", "VoucherMarkErrorValidator_0", "fi-gl-opplugin", new Object[0]));
            } else if ("1".equals(voucher.getString("errorstatus"))) {
                addErrorMessage(entity, ResManager.loadKDString("凭证已标错。", "VoucherMarkErrorValidator_1", "fi-gl-opplugin", new Object[0]));
            }
        }
    }
}

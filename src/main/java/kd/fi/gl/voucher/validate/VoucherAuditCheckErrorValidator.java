/*
 * Checks the error mark of vouchers before they are audited: a voucher marked as erroneous
 * (errorstatus 1) gets a warning naming the mark's reason, as the audit clears the mark.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class VoucherAuditCheckErrorValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if ("1".equals(voucher.getString("errorstatus"))) {
                addMessage(entity, ResManager.loadKDString("凭证已被标错（%s），审核将清除标错。", "VoucherAuditCheckErrorValidator_0", "fi-gl-opplugin",
                        voucher.getString("errormsg")), ErrorLevel.Warning);
            }
        }
    }
}

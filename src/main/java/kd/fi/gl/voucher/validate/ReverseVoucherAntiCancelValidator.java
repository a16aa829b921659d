/*
 * Checks reversal vouchers before they are un-voided: the voucher they reverse must still be
 * there, and each entry may take back no more than what is left of its source entry (the check
 * of a saved reversal, VoucherAgainst).
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.common.VoucherAgainst;

public class ReverseVoucherAntiCancelValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (voucher.getBoolean("isreverse")) {
                String error = VoucherAgainst.saveValidator(voucher, false, false);
                if (!error.isEmpty()) {
                    addErrorMessage(entity, error);
                }
            }
        }
    }
}

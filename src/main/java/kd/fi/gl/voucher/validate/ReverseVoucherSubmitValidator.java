/*
 * Checks reversal vouchers again on submit, as the save does: the voucher they reverse must still
 * exist, and no entry may take back more than the source entry's remaining balance, which other
 * reversals of the same source may have used up since this one was saved.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.common.VoucherAgainst;

public class ReverseVoucherSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean fromDap = VoucherAgainst.isFromDapOption(getOption());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            if (voucher.getBoolean("isreverse")) {
                String error = VoucherAgainst.saveValidator(voucher, false, fromDap);
                if (!error.isEmpty()) {
                    addErrorMessage(dataEntity, error);
                }
            }
        }
    }
}

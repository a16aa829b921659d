/*
 * Initialises the business date of voucher entries. When entries do not carry business dates of
 * their own (the entry business-date switch is off), every entry takes the voucher's business
 * date. When the switch is on, each entry keeps its own, and the save validation requires it.
 */
package kd.fi.gl.voucher.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;

public class VoucherBizDateInitializer extends AbstractValidator {

    @Override
    public void validate() {
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            Date bizDate = voucher.getDate("bizdate");
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                entry.set("ebizdate", bizDate);
            }
        }
    }
}

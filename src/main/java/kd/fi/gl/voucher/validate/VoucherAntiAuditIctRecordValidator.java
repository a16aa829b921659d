/*
 * Checks vouchers before their audit is undone: one whose entries downstream intercompany
 * reconciliation data was taken from (gl_ictrecord) may not be un-audited.
 */
package kd.fi.gl.voucher.validate;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.IctRecordUtil;

public class VoucherAntiAuditIctRecordValidator extends AbstractValidator {

    @Override
    public void validate() {
        IctRecordUtil.IctDataResult ictData = IctRecordUtil.findIctData(
                Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()));
        for (ExtendedDataEntity entity : this.dataEntities) {
            if (ictData.getVoucherIds().contains(entity.getDataEntity().getLong("id"))) {
                addErrorMessage(entity, ResManager.loadKDString("凭证已生成下游内部交易对账数据，不能反审核。", "VoucherAntiAuditIctRecordValidator_0", "fi-gl-opplugin", new Object[0]));
            }
        }
    }
}

/*
 * Rejects every entity in the operation with the same localized error when multi-tenancy is on but
 * no license is present; when multi-tenancy is off, the license is never checked.
 */
package kd.fi.gl.voucher.validate;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.MulTenantUtil;

/**
 * 多租户许可校验器：开启多租户但无许可时，不允许使用该功能。
 */
public class VoucherLicenseCheckValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (MulTenantUtil.isOpenMulTenant() && !MulTenantUtil.hasLicense()) {
            Arrays.stream(this.dataEntities).forEach(dataEntity -> addErrorMessage(dataEntity,
                    ResManager.loadKDString("没有许可，不允许使用该功能。", "MulTenantLicenseValidator_0", "fi-gl-opplugin",
                            new Object[0])));
        }
    }
}

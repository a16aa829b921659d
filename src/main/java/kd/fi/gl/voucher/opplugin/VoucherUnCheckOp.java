/*
 * Uncheck operation for vouchers: loads the check, error-status and cashier fields, and adds the
 * uncheck and sharding validators, plus the integration validator in multi-tenant mode. The rest
 * of the flow is handled by AbstractVoucherServicePlugIn, with getVoucherAction supplying the
 * action name.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.voucher.validate.VoucherIntegrationValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.fi.gl.voucher.validate.VoucherUnCheckValidator;

public class VoucherUnCheckOp extends AbstractVoucherServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base fields are requested first; these three are added on top.
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("ischeck");
        keys.add("errorstatus");
        keys.add("cashier");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new VoucherIntegrationValidator());
        }
        e.getValidators().add(new VoucherUnCheckValidator());
        e.getValidators().add(new VoucherShardingValidator());
    }

    @Override
    protected String getVoucherAction() {
        // The action name the base class is given for this operation.
        return "uncheck";
    }
}

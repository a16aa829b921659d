/*
 * Cancels the supplementary cash-flow adjustment on vouchers. A validator screens them first.
 * setCf then clears the supplementary cash-flow item on every entry, zeroes its amount, and sets
 * suppstatus back to "a".
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class VoucherCancelAdjustOp extends AbstractVoucherCfAdjustPlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator receives this operation so it can ask it which vouchers are archived.
        e.addValidator(new VoucherCancelAdjustValidator(this));
    }

    @Override
    protected void setCf(DynamicObject[] vouchers) {

        for (DynamicObject voucher : vouchers) {

            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");

            for (DynamicObject entry : entries) {
                entry.set("suppcfitem", null);
                // The amount is reset to zero, not null, while the item itself is cleared.
                entry.set("suppcfamount", BigDecimal.ZERO);
            }

            voucher.set("suppstatus", "a");
        }
    }

    @Override
    protected String getFailMessage() {
        return ResManager.loadKDString("“补充资料调整”取消调整失败。", "VoucherCancelAdjustOp_2", "fi-gl-opplugin");
    }
}

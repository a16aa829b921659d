/*
 * Gives vouchers that have no number yet a temporary one from the voucher code rule of their org,
 * so that system-made vouchers (the "sysvoucher" option) pass the save checks; a voucher that
 * fails to save has its number taken back by VoucherSaveOp.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class VchTempNumberService {

    public void setTempNumber(List<DynamicObject> vouchers) {
        for (DynamicObject voucher : vouchers) {
            String billNo = voucher.getString("billno");
            if (billNo == null || billNo.trim().isEmpty()) {
                voucher.set("billno", CodeRuleServiceHelper.getNumber("gl_voucher", voucher,
                        String.valueOf(voucher.getLong("org_id"))));
            }
        }
    }
}

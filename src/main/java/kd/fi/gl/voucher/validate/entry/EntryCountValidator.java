/*
 * Checks a voucher's entries as a whole and returns a result with at most one error. A voucher
 * that mixes on-balance-sheet and off-balance-sheet accounts is rejected first, then a voucher
 * with no entries.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 此校验器：对凭证的全部分录行作整体校验
 */
public class EntryCountValidator implements IVchEntriesSummaryValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vch, VoucherContext context) {
        final ValidateResult result = ValidateResult.create();
        // Fails only when both flags are true, so a voucher using a single kind of account passes.
        // Because this check runs first, a voucher that breaks both rules reports only this one.
        if (vch.isExistsOnBalanceSheetAccount() && vch.isExistsOffBalanceSheetAccount()) {
            return result.setErrorMsg(ResManager.loadKDString("\u540c\u4e00\u51ed\u8bc1\u4e2d\u4e0d\u80fd\u540c\u65f6\u5305\u542b\u8868\u5185\u79d1\u76ee\u548c\u8868\u5916\u79d1\u76ee\u3002", "EntryCountValidator_0",
                    GLApp.instance.oppluginModule()));
        }

        if (vch.getEntryCount() == 0) {
            return result.setErrorMsg(ResManager.loadKDString("\u51ed\u8bc1\u5206\u5f55\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "EntryCountValidator_2", GLApp.instance.oppluginModule()));
        }

        // Both rules passed, so the result carries no message.
        return result;
    }

}

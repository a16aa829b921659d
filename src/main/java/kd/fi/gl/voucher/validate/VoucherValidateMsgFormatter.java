/*
 * Formats the error messages of voucher validation. An entry error names the entry's line and,
 * when it has one, its account number before the message itself.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

public class VoucherValidateMsgFormatter {
    private static final VoucherValidateMsgFormatter INSTANCE = new VoucherValidateMsgFormatter();

    public static VoucherValidateMsgFormatter get() {
        return INSTANCE;
    }

    public String createEntryErrorMsg(int seq, String accountNumber, String msg) {
        if (accountNumber == null || accountNumber.isEmpty()) {
            return String.format(ResManager.loadKDString("第%1$s行分录：%2$s", "VoucherValidateMsgFormatter_0",
                    GLApp.instance.oppluginModule()), seq, msg);
        }
        return String.format(ResManager.loadKDString("第%1$s行分录，科目%2$s：%3$s", "VoucherValidateMsgFormatter_1",
                GLApp.instance.oppluginModule()), seq, accountNumber, msg);
    }
}

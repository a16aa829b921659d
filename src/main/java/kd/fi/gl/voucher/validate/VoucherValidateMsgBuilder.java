/*
 * Collects the error text of one voucher during validation. Each appended message goes on a line
 * of its own; null or empty messages are ignored, so a check can append its result unconditionally.
 * getErrorMsg gives the collected text (empty while there is no error), and clear starts over for
 * the next voucher.
 */
package kd.fi.gl.voucher.validate;

public class VoucherValidateMsgBuilder {
    private final StringBuilder errorMsg = new StringBuilder();

    public void appendErrorMsg(String msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }
        if (errorMsg.length() > 0) {
            errorMsg.append('\n');
        }
        errorMsg.append(msg);
    }

    public StringBuilder getErrorMsg() {
        return errorMsg;
    }

    public void clear() {
        errorMsg.setLength(0);
    }
}

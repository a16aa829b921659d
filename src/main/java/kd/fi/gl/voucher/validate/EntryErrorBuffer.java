/*
 * The entry-level errors of one voucher, kept in the voucher's message builder so that they are
 * reported together with the voucher-level ones.
 */
package kd.fi.gl.voucher.validate;

public class EntryErrorBuffer {
    private final VoucherValidateMsgBuilder msgBuilder;

    public EntryErrorBuffer(VoucherValidateMsgBuilder msgBuilder) {
        this.msgBuilder = msgBuilder;
    }
}

/* Stand-in for the accounting platform's (FAH) record of a voucher generated from a business bill. */
package kd.bos.ext.fi.ai;

public class Voucher {
    private final long voucherId;
    private final String billNo;

    public Voucher(long voucherId, String billNo) {
        this.voucherId = voucherId;
        this.billNo = billNo;
    }

    @Override
    public String toString() {
        return voucherId + ":" + billNo;
    }
}

/*
 * The write-off balances of the entries of one voucher that reversal vouchers reverse, by entry.
 */
package kd.fi.gl.voucher.writeoff;

import java.util.HashMap;

import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.voucher.vo.VoucherEntryPK;

public class WriteOffBalanceMap extends HashMap<VoucherEntryPK, WriteOffBalance> {
    private static final long serialVersionUID = 1L;
}

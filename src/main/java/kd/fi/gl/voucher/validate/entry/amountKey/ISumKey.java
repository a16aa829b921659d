/*
 * A grouping key under which a voucher's entry amounts are summed for a balance check (e.g. by
 * original currency); keys that are equal fall into one group. Its description names the group in
 * a message (empty for the whole voucher).
 */
package kd.fi.gl.voucher.validate.entry.amountKey;

import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public interface ISumKey {

    String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext);
}

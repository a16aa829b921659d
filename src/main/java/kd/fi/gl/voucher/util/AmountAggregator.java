/*
 * Sums an amount of a voucher's entries, entry by entry, under the entry's sum keys.
 */
package kd.fi.gl.voucher.util;

import kd.fi.gl.business.vo.voucher.IVoucherEntry;

public interface AmountAggregator {

    void sum(IVoucherEntry entry, Object... keys);
}

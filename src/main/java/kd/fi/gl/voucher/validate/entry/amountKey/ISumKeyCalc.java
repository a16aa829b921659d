/*
 * Works out the sum key of one voucher entry, held in memory or read as a query row, so that the
 * voucher's amounts can be summed per key.
 */
package kd.fi.gl.voucher.validate.entry.amountKey;

import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public interface ISumKeyCalc<T extends ISumKey> {

    T calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper);

    T calc(VoucherRowWrapper rowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper);
}

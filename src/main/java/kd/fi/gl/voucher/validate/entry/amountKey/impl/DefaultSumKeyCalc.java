/*
 * The sum key of a book that balances the voucher as a whole: every entry falls under one key.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

/**
 * Returns the same KEY for every entry and row, ignoring both arguments, so all of a voucher's
 * amounts sum into one group.
 */
public class DefaultSumKeyCalc implements ISumKeyCalc<DefaultSumKeyCalc.DefaultSumKey> {
    private static final DefaultSumKey KEY = new DefaultSumKey();

    @Override
    public DefaultSumKey calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return KEY;
    }

    @Override
    public DefaultSumKey calc(VoucherRowWrapper rowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return KEY;
    }

    /** The one key: all instances are equal. */
    public static class DefaultSumKey implements ISumKey {
        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            // Empty because the group is the whole voucher, so a message needs no group name.
            return "";
        }

        @Override
        public boolean equals(Object o) {
            // Any two DefaultSumKey instances are equal, and hashCode uses the class's hash, so
            // even a new instance finds the same map entry as KEY.
            return o instanceof DefaultSumKey;
        }

        @Override
        public int hashCode() {
            return DefaultSumKey.class.hashCode();
        }
    }
}

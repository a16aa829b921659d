/*
 * The sum key of a book whose common assists must balance: the entry's values of the balanced
 * common assists (the account table's balanced keys, e.g. "comassist1"), so that each combination
 * of values balances on its own.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

public class ComAssistSumKeyCalc implements ISumKeyCalc<ComAssistSumKeyCalc.ComAssistSumKey> {

    @Override
    public ComAssistSumKey calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        List<Object> values = new ArrayList<>(2);
        for (String key : vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssistKeys()) {
            DynamicObject value = entryWrapper.getDynamicObject(key);
            values.add(value == null ? null : value.getString("name"));
        }
        return new ComAssistSumKey(values);
    }

    @Override
    public ComAssistSumKey calc(VoucherRowWrapper rowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        List<Object> values = new ArrayList<>(2);
        for (String key : vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssistKeys()) {
            values.add(rowWrapper.getRow().get("entries." + key + ".name"));
        }
        return new ComAssistSumKey(values);
    }

    /** The values (names) of the balanced common assists, in order. */
    public static class ComAssistSumKey implements ISumKey {
        private final List<Object> values;

        ComAssistSumKey(List<Object> values) {
            this.values = values;
        }

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            return values.toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ComAssistSumKey && ((ComAssistSumKey) o).values.equals(values);
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }
    }
}

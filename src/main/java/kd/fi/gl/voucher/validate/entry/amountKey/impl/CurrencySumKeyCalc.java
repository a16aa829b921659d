/*
 * Builds grouping keys for voucher entries and rows by their original currency, so amounts can be
 * summed per currency. Each key reads the currency's name and amount precision from the cached
 * bd_currency record when it is built. Equality and hashing use only the currency id, so keys for
 * the same currency fall into one group.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

public class CurrencySumKeyCalc implements ISumKeyCalc<CurrencySumKeyCalc.CurrencySumKey> {
    @Override
    public CurrencySumKey calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        // Both calc overloads build the key from the entry's or row's original currency id alone.
        return new CurrencySumKey(entryWrapper.getCfOriCurrencyId());
    }

    @Override
    public CurrencySumKey calc(VoucherRowWrapper rowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return new CurrencySumKey(rowWrapper.getCfOriCurrencyId());
    }

    public static class CurrencySumKey implements ISumKey {
        long oriCurrencyId;
        String currencyName;
        int amtPrecision;

        public CurrencySumKey(long oriCurrencyId) {
            this.oriCurrencyId = oriCurrencyId;
            // The lookup runs on every construction; if no record is found, currencyName stays
            // null and amtPrecision stays 0.
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(oriCurrencyId, "bd_currency","name,amtprecision");
            if (periodDyn != null) {
                currencyName = periodDyn.getString("name");
                amtPrecision = periodDyn.getInt("amtprecision");
            }
        }

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            return currencyName;
        }

        public int getAmtPrecision() {
            return amtPrecision;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CurrencySumKey that = (CurrencySumKey) o;
            // Name and precision are left out, so keys with the same id are equal even if their
            // loaded data differs.
            return oriCurrencyId == that.oriCurrencyId;
        }

        public long getOriCurrencyId() {
            return oriCurrencyId;
        }

        @Override
        public int hashCode() {
            // The long id is boxed and hashed, which matches equals.
            return Objects.hashCode(oriCurrencyId);
        }
    }
}

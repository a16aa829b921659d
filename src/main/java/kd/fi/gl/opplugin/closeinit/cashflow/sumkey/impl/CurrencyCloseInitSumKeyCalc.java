/*
 * Groups rows by currency. Balance rows are keyed by their "currency" column, and initial
 * cash-flow rows by "oricurrency". A balance therefore meets the cash flow whose original currency
 * has the same id. Key equality rests only on that id.
 */
package kd.fi.gl.opplugin.closeinit.cashflow.sumkey.impl;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.ICloseInitSumKey;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.ICloseInitSumKeyCalc;
import kd.fi.gl.util.GLApp;

public class CurrencyCloseInitSumKeyCalc implements ICloseInitSumKeyCalc<CurrencyCloseInitSumKeyCalc.CurrencyCloseInitSumKey> {

    @Override
    public CurrencyCloseInitSumKey calcBalanceKey(Row balanceRow) {
        return new CurrencyCloseInitSumKey(balanceRow.getLong("currency"));
    }

    @Override
    public CurrencyCloseInitSumKey calcInitCashFlowKey(Row initCashFlowRow) {
        return new CurrencyCloseInitSumKey(initCashFlowRow.getLong("oricurrency"));
    }


    /**
     * Value object whose equality and hash depend solely on currencyId.
     */
    public static class CurrencyCloseInitSumKey implements ICloseInitSumKey {
        private final long currencyId;

        public CurrencyCloseInitSumKey(long currencyId) {
            this.currencyId = currencyId;
        }

        @Override
        public String getDesctiption() {
            // Looks up the currency name from bd_currency on every call.
            DynamicObject currencyDyn = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "name");
            // The template ends with a comma, so the text can be followed by further key
            // descriptions.
            return ResManager.loadKDString("原币币种：%s，", "CurrencyCloseInitSumKey_0", GLApp.instance.oppluginModule(), currencyDyn.getString("name"));
        }

        @Override
        public boolean equals(Object o) {
            // Comparing classes rather than using instanceof means a subclass instance never
            // equals this class.
            if (o == null || getClass() != o.getClass()) return false;
            CurrencyCloseInitSumKey that = (CurrencyCloseInitSumKey) o;
            return currencyId == that.currencyId;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(currencyId);
        }
    }
}

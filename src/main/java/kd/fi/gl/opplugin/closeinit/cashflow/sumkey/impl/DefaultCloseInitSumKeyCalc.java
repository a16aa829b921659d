/*
 * Puts every row into a single group. Both methods return one shared key, which has an empty
 * description. Object identity is enough for equality because the calculators only ever hand out
 * that instance.
 */
package kd.fi.gl.opplugin.closeinit.cashflow.sumkey.impl;

import kd.bos.algo.Row;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.ICloseInitSumKey;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.ICloseInitSumKeyCalc;

public class DefaultCloseInitSumKeyCalc implements ICloseInitSumKeyCalc<DefaultCloseInitSumKeyCalc.DefaultCloseInitSumKey> {

    @Override
    public DefaultCloseInitSumKey calcBalanceKey(Row balanceRow) {
        return DefaultCloseInitSumKey.INSTANCE;
    }

    @Override
    public DefaultCloseInitSumKey calcInitCashFlowKey(Row initCashFlowRow) {
        return DefaultCloseInitSumKey.INSTANCE;
    }


    public static class DefaultCloseInitSumKey implements ICloseInitSumKey {

        /**
         * Sole instance; identity-based equality works only because no other instance is created
         * here.
         */
        protected static final DefaultCloseInitSumKey INSTANCE = new DefaultCloseInitSumKey();

        @Override
        public String getDesctiption() {
            return "";
        }
    }
}

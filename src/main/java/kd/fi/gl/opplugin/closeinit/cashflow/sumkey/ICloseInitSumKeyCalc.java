/*
 * Derives comparable grouping keys from balance rows and initial cash-flow rows so both sides can
 * be matched.
 */
package kd.fi.gl.opplugin.closeinit.cashflow.sumkey;

import kd.bos.algo.Row;

public interface ICloseInitSumKeyCalc<K extends ICloseInitSumKey> {
    K calcBalanceKey(Row balanceRow);
    K calcInitCashFlowKey(Row initCashFlowRow);
}

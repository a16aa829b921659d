/* Writes what the opening balances of a book add up to, after its balance rows are written. */
package kd.fi.gl.opplugin.closeinit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.closeinit.AcctSumBatchInitInfo;

public interface BalanceUpdate {

    void update(AcctSumBatchInitInfo sumBal, DynamicObject book);
}

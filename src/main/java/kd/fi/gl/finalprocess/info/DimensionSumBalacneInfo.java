/*
 * The adjustment entries' local amounts summed by balancing key (currency, assist group, currency
 * type, common assists), each signed debit minus credit.
 */
package kd.fi.gl.finalprocess.info;

import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionSumBalacneInfo {
    private final Map<String, BalanceInfo> balances = new LinkedHashMap<>();

    public Map<String, BalanceInfo> getBalances() {
        return balances;
    }

    /** Adds the amount's local amount, signed by its direction, to the sum of the key. */
    public void update(AmountInfo amount, String key) {
        balances.computeIfAbsent(key, k -> new BalanceInfo())
                .addEndLocalSum("-1".equals(amount.getDc()) ? amount.getLocAmount().negate() : amount.getLocAmount());
    }
}

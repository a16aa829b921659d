/*
 * Amounts summed per dimension key, for example per original currency. A key made of one part is
 * that part itself; a key of several parts is their list. A key that was never accumulated counts
 * as zero wherever two maps are compared or subtracted.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

public class AmountDimensionalMap<K> {
    private final Map<Object, BigDecimal> amounts = new LinkedHashMap<>();

    /** Adds the amount under the key made of the parts; a null amount adds nothing. */
    public void accumulate(BigDecimal amount, Object... keyParts) {
        if (amount == null) {
            return;
        }
        amounts.merge(keyOf(keyParts), amount, BigDecimal::add);
    }

    /** This map less the other one, key by key. */
    public AmountDimensionalMap<Object> getSubtractMap(AmountDimensionalMap<Object> other) {
        AmountDimensionalMap<Object> result = new AmountDimensionalMap<>();
        result.amounts.putAll(amounts);
        other.amounts.forEach((key, amount) -> result.amounts.merge(key, amount.negate(), BigDecimal::add));
        return result;
    }

    /**
     * The first key whose amounts differ: the key, this map's amount and the other's. With
     * absentAsZero a key that one side lacks counts as zero there; without it, a key that only one
     * side holds is a difference whatever its amount.
     */
    public Optional<Triple<Object, BigDecimal, BigDecimal>> differenceWith(AmountDimensionalMap<Object> other, boolean absentAsZero) {
        Set<Object> keys = new LinkedHashSet<>(amounts.keySet());
        keys.addAll(other.amounts.keySet());
        for (Object key : keys) {
            BigDecimal mine = amounts.get(key);
            BigDecimal theirs = other.amounts.get(key);
            if (!absentAsZero && (mine == null || theirs == null)) {
                return Optional.of(Triple.of(key, mine, theirs));
            }
            mine = mine == null ? BigDecimal.ZERO : mine;
            theirs = theirs == null ? BigDecimal.ZERO : theirs;
            if (mine.compareTo(theirs) != 0) {
                return Optional.of(Triple.of(key, mine, theirs));
            }
        }
        return Optional.empty();
    }

    /** The total of all keys, at the scale given (half up). */
    public BigDecimal getSum(int scale) {
        return amounts.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add).setScale(scale, RoundingMode.HALF_UP);
    }

    /** True when some key holds a non-zero amount. */
    public boolean isCludeNonZero() {
        return amounts.values().stream().anyMatch(amount -> amount.signum() != 0);
    }

    private static Object keyOf(Object[] keyParts) {
        return keyParts.length == 1 ? keyParts[0] : Arrays.asList(keyParts);
    }

    /** Every key whose amounts differ, a key that one side lacks counting as zero there: the key, this map's amount and the other's. */
    @SuppressWarnings("unchecked")
    public List<Triple<K, BigDecimal, BigDecimal>> allDifferenceWith(AmountDimensionalMap<K> other) {
        Set<Object> keys = new LinkedHashSet<>(amounts.keySet());
        keys.addAll(other.amounts.keySet());
        List<Triple<K, BigDecimal, BigDecimal>> differences = new ArrayList<>();
        for (Object key : keys) {
            BigDecimal mine = amounts.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal theirs = other.amounts.getOrDefault(key, BigDecimal.ZERO);
            if (mine.compareTo(theirs) != 0) {
                differences.add(Triple.of((K) key, mine, theirs));
            }
        }
        return differences;
    }
}

/*
 * The data source types (datasourcetype) of automatic-transfer entries.
 */
package kd.fi.gl.autotrans;

import java.util.Arrays;
import java.util.List;

public final class AutoTransType {
    /** Types that take an original-currency amount (balance 3, occurrence 4), so the entry names its currency. */
    private static final List<String> ORIGINAL_CURRENCY_TYPES = Arrays.asList("3", "4");

    private AutoTransType() {
    }

    public static boolean mustInputCurrency(String dataSourceType) {
        return ORIGINAL_CURRENCY_TYPES.contains(dataSourceType);
    }
}

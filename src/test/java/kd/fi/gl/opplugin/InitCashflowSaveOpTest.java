/*
 * Runs save and import on opening cash-flow rows from initbalances.sql and reads items 11 and 12
 * back. Whether the original currency is kept depends on the start-year system property. Without
 * it the original currency and its amount are stored as 0. With it they are kept, and which stored
 * row gets replaced changes.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class InitCashflowSaveOpTest extends HostTest {
    /**
     * Columns are id, item, original currency, currency, year amount and year amount in original
     * currency. The casts drop the decimals.
     */
    private static final String CASH_FLOWS = "select fid, fcfitemid, foricurrencyid, fcurrencyid, cast(fyearamount as int),"
            + " cast(fyearamountfor as int) from t_gl_initcashflow where fcfitemid in (11, 12) order by fid";

    @BeforeEach
    void data() {
        script("initbalances.sql");
    }

    @Test
    void enteringWithoutOriginalCurrencyStoresTheBaseCurrencyAndReplacesTheStoredRowOfTheSameItem() {
        assertEquals(List.of(311L, 312L), run("save", "gl_initcashflow", 311L, 312L).getSuccessPkIds());

        // Stored row 301 of item 11 is gone, replaced by 311, and both saved rows have original
        // currency 0 and an original amount of 0.
        assertEquals(List.of("311,11,0,1,80,0", "312,12,0,1,40,0"), rows(CASH_FLOWS));
    }

    @Test
    void enteringWithOriginalCurrencyKeepsItAndCopiesTheAmountOfTheBaseCurrency() {
        // The property is cleared in finally so that a failed assertion does not leave the
        // original-currency mode on for other tests.
        System.setProperty("fi.gl.cashflow.oricurrency.startyear", "2024");
        try {
            assertEquals(List.of(311L, 312L), run("save", "gl_initcashflow", 311L, 312L).getSuccessPkIds());
        } finally {
            System.clearProperty("fi.gl.cashflow.oricurrency.startyear");
        }

        // Row 301 of item 11 stays, since its original currency 0 differs from 311's 2. Row 311
        // keeps its own 12. Row 312 has original currency 1, the same as its currency, so its
        // original amount is 40, the same as its year amount.
        assertEquals(List.of("301,11,0,1,50,0", "311,11,2,1,80,12", "312,12,1,1,40,40"), rows(CASH_FLOWS));
    }

    @Test
    void anImportRefusesTheRowThatRepeatsAnother() {
        OperationResult result = run("import", "gl_initcashflow", 321L, 322L);

        // Only the later row 322 is accepted, and 321 is reported as the duplicate.
        assertEquals(List.of(322L), result.getSuccessPkIds());
        assertEquals(List.of("321: 导入的数据中存在重复数据。"), messages(result));
    }
}

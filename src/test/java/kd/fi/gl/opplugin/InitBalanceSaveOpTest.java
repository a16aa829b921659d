/*
 * Runs the save operation on opening balances. Rows saved as new replace the stored row with the
 * same org, account and currency, and leave a zero-amount row with fisdeleted '1' for it. Setup
 * removes rows 103 and 105 of initbalances.sql before each test, so only the rows each test
 * expects are stored for org 1.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class InitBalanceSaveOpTest extends HostTest {
    /**
     * Sorting by fisdeleted first puts live rows ('0') before marker rows ('1'), and then sorts by
     * account and currency.
     */
    private static final String BALANCES = "select forgid, faccountid, fcurrencyid, fisdeleted, cast(fbegindebitlocal as int),"
            + " cast(fbegincreditlocal as int) from t_gl_initbalance where forgid = 1 order by fisdeleted, faccountid, fcurrencyid";

    @BeforeEach
    void data() {
        script("initbalances.sql");
        sql("delete from t_gl_initbalance where fid in (103, 105)");
    }

    @Test
    void enteringBalancesStoresThemAndReplacesTheStoredRowOfTheSameCombination() {
        OperationResult result = runNew("save", "gl_initbalance", 201L, 202L);

        assertEquals(2, result.getSuccessPkIds().size());
        // Rows 201 and 202 give 1002/1 with a debit of 500 and 6001/1 with a credit of 500. The
        // stored 1002/1 row turns into a marker with zero amounts.
        assertEquals(List.of("1,1002,1,0,500,0", "1,6001,1,0,0,500",
                "1,1002,1,1,0,0"), rows(BALANCES));
    }

    @Test
    void refusesABookThatEndedInitialisationAndTwiceTheSameCombination() {
        OperationResult result = runNew("save", "gl_initbalance", 108L, 202L, 101L, 201L);

        // Both refusals are keyed 0 for rows saved as new, and nothing is replaced: no marker row
        // appears.
        assertEquals(List.of("0: 已结束初始化，无法新增初始余额。", "0: 录入的数据中存在重复数据。"), messages(result));
        assertEquals(List.of("1,1002,1,0,100,0", "1,6001,1,0,0,500"), rows(BALANCES));
    }

    @Test
    void changingTheCombinationOfAStoredRowLeavesAMarkerOfTheOldOne() {
        sql("delete from t_gl_initbalance where fid in (201, 202)");
        // This changes stored row 101's currency from 1 to 2 and saves it. The row keeps its debit
        // of 100 under currency 2, and a marker row for 1002/1 is added.
        runEdited("currency_id", 2L, "", "save", "gl_initbalance", 101L);

        assertEquals(List.of("1,1002,2,0,100,0", "1,1002,1,1,0,0"), rows(BALANCES));
    }
}

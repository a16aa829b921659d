/*
 * Runs the delete operation on opening-balance rows from initbalances.sql. Rows 103 and 105 are
 * removed, and row 107 is refused because its book ended initialisation. Only one row with
 * fisdeleted '1' is expected afterwards, for account 1002 and currency 2 with zero debit.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class InitBalanceDeleteOpTest extends HostTest {

    @Test
    void deletingLeavesAMarkerForEachRowThatWasNoMarkerAndNothingAfterTheBookEndedInitialisation() {
        script("initbalances.sql");

        assertEquals(List.of(103L, 105L), run("delete", "gl_initbalance", 103L, 105L).getSuccessPkIds());
        OperationResult ended = run("delete", "gl_initbalance", 107L);

        assertEquals(List.of("107: 已结束初始化，不允许删除。"), messages(ended));
        assertEquals(List.of("1,1002,2,0"), rows("select forgid, faccountid, fcurrencyid, cast(fbegindebitlocal as int)"
                + " from t_gl_initbalance where fisdeleted = '1'"));
        // Only 107 remains of the three ids, so the deleted rows are physically removed and not
        // just flagged.
        assertEquals(List.of("107"), rows("select fid from t_gl_initbalance where fid in (103, 105, 107)"));
    }
}

/*
 * Tests the recalall operation, which rebuilds a book's balances (type=1) or cash flows (type=2).
 * Setup ends book 1's initialisation and saves and submits vouchers 1001 and 1002. Each case
 * records the rows the submit made, damages them, and checks that recalall restores exactly those
 * rows.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class BalanceRecalAllOpTest extends HostTest {
    /**
     * Amounts are cast to int so the rows compare as whole numbers.
     */
    private static final String BALANCES = "select faccountid, fperiodid, fendperiodid, cast(fbeginlocal as int), cast(fdebitlocal as int),"
            + " cast(fcreditlocal as int), cast(fendlocal as int), cast(fyeardebitlocal as int), cast(fyearcreditlocal as int)"
            + " from t_gl_balance where forgid = 1 order by faccountid, fperiodid";

    @BeforeEach
    void submittedVouchers() {
        script("closeinit.sql");
        run("closeinit", "gl_accountbook", 1L);
        run("save", "gl_voucher", 1001L, 1002L);
        run("submit", "gl_voucher", 1001L, 1002L);
    }

    @Test
    void recalculatingAllBalancesRebuildsThemFromTheOpeningBalancesAndTheLogs() {
        List<String> submitted = rows(BALANCES);
        // For 1002 in 202402 the end is begin + debit − credit = 50 + 100 − 250 = −100. For 6001
        // it is −50 + 250 − 100 = 100.
        assertEquals(List.of("1002,202401,202401,50,0,0,50,0,0", "1002,202402,999999999999,50,100,250,-100,100,250",
                "6001,202401,202401,-50,0,0,-50,0,0", "6001,202402,999999999999,-50,250,100,100,250,100"), submitted);
        // Zeroing the amounts and deleting every 6001 row leaves damage the recalculation must
        // repair.
        sql("update t_gl_balance set fdebitlocal = 0, fendlocal = 0", "delete from t_gl_balance where faccountid = 6001");

        assertEquals(List.of(1L), runWith("type=1 org=1", "recalall", "gl_accountbook", 1L).getSuccessPkIds());

        assertEquals(submitted, rows(BALANCES));
        // t_gl_acctbalance gets the same end amounts as the rebuilt balances.
        assertEquals(List.of("1002,202402,-100", "6001,202402,100"), rows("select faccountid, fperiodid, cast(fendlocal as int)"
                + " from t_gl_acctbalance where forgid = 1 and fperiodid = 202402 order by faccountid"));
    }

    @Test
    void recalculatingAllCashFlowsRebuildsTheRowsTheSubmitMade() {
        String cashFlows = "select fcfitemid, faccountid, fperiodid, fendperiodid, cast(famount as int), cast(fyearamount as int)"
                + " from t_gl_cashflow where forgid = 1 order by fcfitemid, faccountid, fperiodid";
        List<String> submitted = rows(cashFlows);
        // For 202402, item 0 holds −250 and item 11 holds 100 on account 6001.
        assertEquals(List.of("0,6001,202402,999999999999,-250,-250", "11,6001,202402,999999999999,100,100"), submitted);
        // Zeroing the amounts and deleting item 11 leaves damage for type 2 to repair.
        sql("update t_gl_cashflow set famount = 0, fyearamount = 0", "delete from t_gl_cashflow where fcfitemid = 11");

        assertEquals(List.of(1L), runWith("type=2 org=1", "recalall", "gl_accountbook", 1L).getSuccessPkIds());

        assertEquals(submitted, rows(cashFlows));
    }

    @Test
    void aBookWithoutCashFlowInitPeriodIsReportedAndLeftAlone() {
        // A cash init period of 0 leaves nothing to recalculate from.
        sql("update t_gl_accountbook set fcashinitperiodid = 0 where fid = 1");

        OperationResult result = runWith("type=2 org=1", "recalall", "gl_accountbook", 1L);

        assertFalse(result.isSuccess());
        // The result fails with a message naming book number B1, and the cash-flow rows keep their
        // amounts.
        assertEquals("cash init period empty, skip recalculate:B1", result.getMessage());
        assertEquals(List.of("0,-250", "11,100"), rows("select fcfitemid, cast(famount as int) from t_gl_cashflow where forgid = 1 order by fcfitemid"));
    }
}

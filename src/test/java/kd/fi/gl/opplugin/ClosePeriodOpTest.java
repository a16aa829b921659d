/*
 * Runs the period-close operation on account books loaded from closeperiod.sql and checks the rows
 * it leaves. It checks the balances and cash flows built from the logs, that every log row is
 * marked calculated, and that each book moves to its next period. With the cross-tenant property
 * on, it also checks the web API calls to the sub-tenant and the refusal when the job result is
 * not ready. The properties the multi-tenant tests set are cleared after every test so that later
 * tests close books without them.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class ClosePeriodOpTest extends HostTest {

    @BeforeEach
    void books() {
        script("closeperiod.sql");
    }

    @AfterEach
    void parametersOff() {
        System.clearProperty("fi.bd.ctsy.enable");
        System.clearProperty("fi.gl.closeperiod.result.pollcount");
    }

    /** The cross-tenant calls that the step printed, as "tenant url". */
    static List<String> webApiCalls(Runnable step) {
        // Keeps only the printed lines that start with "invokeWebApi" and rewrites each to "tenant
        // url". For example, "invokeWebApi tenant=sub1 account=x url=/v2/gl/closing_job y" becomes
        // "sub1 /v2/gl/closing_job". A line that does not match the whole pattern, for example one
        // with nothing after the url, is kept unchanged because replaceAll leaves it as it is.
        return Arrays.stream(printed(step).split("\n")).filter(l -> l.startsWith("invokeWebApi"))
                .map(l -> l.replaceAll("invokeWebApi tenant=(\\S+) account=\\S+ url=(\\S+) .*", "$1 $2")).collect(Collectors.toList());
    }

    @Test
    void closingTwoBooksFoldsTheirLogsIntoBalancesAndMovesThemToTheNextPeriod() {
        assertEquals(List.of(1L, 2L), run("closeperiod", "gl_accountbook", 1L, 2L).getSuccessPkIds());

        // Book 1 gets a row for 202401 ending at 500, then an open row from 202402 that begins at
        // 500 and ends at 350. The open row's end period is 999999999999. Book 2 only gets the
        // open row, from 0 to 40.
        assertEquals(List.of("1,202401,202401,0.0000000000,500.0000000000",
                "1,202402,999999999999,500.0000000000,350.0000000000", "2,202402,999999999999,0.0000000000,40.0000000000"),
                rows("select forgid, fperiodid, fendperiodid, fbeginlocal, fendlocal from t_gl_balance where faccountid = 1002 order by forgid, fperiodid"));
        assertEquals(List.of("1,100.0000000000", "2,40.0000000000"), rows("select forgid, famount from t_gl_cashflow order by forgid"));
        // Both counts must be 0, so no balance or cash-flow log row is left uncalculated.
        assertEquals(List.of("0,0"), rows("select (select count(*) from t_gl_balance_log where fcalculated = '0'),"
                + " (select count(*) from t_gl_cashflow_log where fcalculated = '0')"));
        assertEquals(List.of("1,202403", "2,202403"), rows("select fid, fcurperiodid from t_gl_accountbook order by fid"));
        assertEquals(List.of("2"), rows("select fid from t_gl_govdiffbal_log"));
    }

    @Test
    void multiTenantClosingRunsTheCloseJobOfTheSubTenantFirst() {
        System.setProperty("fi.bd.ctsy.enable", "true");
        // With a poll count of 1 the result endpoint is called once, after the state check and the
        // job start.
        System.setProperty("fi.gl.closeperiod.result.pollcount", "1");

        List<String> calls = webApiCalls(() -> assertEquals(List.of(1L, 2L), run("closeperiod", "gl_accountbook", 1L, 2L).getSuccessPkIds()));

        assertEquals(List.of("sub1 /v2/gl/checkCloseState", "sub1 /v2/gl/closing_job", "sub1 /v2/gl/closing_job/result"), calls);
    }

    @Test
    void multiTenantClosingRefusesABookWhoseSubTenantJobIsUnfinishedWhenThePollsAreUsedUp() {
        System.setProperty("fi.bd.ctsy.enable", "true");
        // With a poll count of 0 book 2 is refused, while book 1 still closes and moves to 202403.
        // Book 2 stays at 202402.
        System.setProperty("fi.gl.closeperiod.result.pollcount", "0");

        OperationResult result = run("closeperiod", "gl_accountbook", 1L, 2L);

        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("2: 子租户结账未在等待时间内完成，请稍后重试。"), messages(result));
        assertEquals(List.of("1,202403", "2,202402"), rows("select fid, fcurperiodid from t_gl_accountbook order by fid"));
    }
}

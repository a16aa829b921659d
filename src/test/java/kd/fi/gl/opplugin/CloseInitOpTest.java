/*
 * Tests ending and undoing account-book initialisation and ending cash-flow initialisation, on the
 * data of closeinit.sql, including the multi-tenant refusals. Cases that set a system property
 * clear it in a finally block.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class CloseInitOpTest extends HostTest {
    /**
     * Each row lists org, account, period, end period, and begin and end local amounts as
     * integers.
     */
    private static final String BALANCES = "select forgid, faccountid, fperiodid, fendperiodid, cast(fbeginlocal as int), cast(fendlocal as int) from t_gl_balance"
            + " order by forgid, faccountid";
    /** In multi-tenant mode this tenant ('host') is the main one and ORG2's books are kept by the linked tenant sub1. */
    private static final String MAIN_TENANT = "insert into t_bos_ctsytenant (fid, ftenantid, faccountid, fname, fismain, forgid) values"
            + " (1, 'host', '1', 'Main tenant', '1', 0), (2, 'sub1', '2', 'Sub tenant one', '0', 2)";

    @BeforeEach
    void books() {
        script("closeinit.sql");
    }

    @Test
    void endingInitialisationMakesTheOpeningBalancesTheBooksBalances() {
        assertEquals(List.of(2L), run("closeinit", "gl_accountbook", 2L).getSuccessPkIds());

        // The opening balances of org 2, 300 on 1002 and −300 on 6001, become balance rows from
        // 202401 with begin equal to end.
        assertEquals(List.of("2,1002,202401,999999999999,300,300", "2,6001,202401,999999999999,-300,-300"), rows(BALANCES));
        assertEquals(List.of("1002,300", "6001,-300"), rows("select faccountid, cast(fendlocal as int) from t_gl_acctbalance order by faccountid"));
        assertEquals(List.of("1"), rows("select fisendinit from t_gl_accountbook where fid = 2"));
    }

    @Test
    void unbalancedOpeningBalancesAndAnEndedBookAreRefused() {
        run("closeinit", "gl_accountbook", 2L);

        // Book 3's opening debit of 300 against a credit of 200 does not balance, and book 2 has
        // already ended. The messages follow the ids in the order given.
        assertEquals(List.of("3: 期初余额试算不平衡：借方300，贷方200，不能结束初始化。", "2: 已结束初始化，不能重复执行。"),
                messages(run("closeinit", "gl_accountbook", 3L, 2L)));
        assertEquals(List.of("0"), rows("select fisendinit from t_gl_accountbook where fid = 3"));
        // Only org 2's two rows exist, so the refused book wrote no balances.
        assertEquals(List.of("2", "2"), rows("select forgid from t_gl_balance"));
    }

    @Test
    void undoingInitialisationClearsTheFlagAndEndingAgainTakesTheChangedOpeningBalances() {
        run("closeinit", "gl_accountbook", 2L);
        // The opening amounts of org 2 are zeroed and row 411 is marked deleted, so ending again
        // has to read the changed data.
        sql("update t_gl_initbalance set fbegindebitlocal = 0, fbegindebitfor = 0, fbegincreditlocal = 0, fbegincreditfor = 0,"
                + " fyeardebitlocal = 0, fyearcreditlocal = 0 where forgid = 2", "update t_gl_initbalance set fisdeleted = '1' where fid = 411");

        assertEquals(List.of(2L), run("anticloseinit", "gl_accountbook", 2L).getSuccessPkIds());
        assertEquals(List.of("0"), rows("select fisendinit from t_gl_accountbook where fid = 2"));
        run("closeinit", "gl_accountbook", 2L);

        // The rebuilt balances take the zeroed amounts.
        assertEquals(List.of("2,1002,202401,999999999999,0,0", "2,6001,202401,999999999999,0,0"), rows(BALANCES));
    }

    @Test
    void undoingIsRefusedOutsideTheStartPeriodAndBeforeTheEnd() {
        // Book 1's current period differs from its start period, and book 2 was never ended.
        assertEquals(List.of("1: 当前期间不等于初始期间，不能做反初始化操作。", "2: 已反初始化，无需重复执行。"),
                messages(run("anticloseinit", "gl_accountbook", 1L, 2L)));
    }

    @Test
    void endingCashFlowInitialisationFoldsTheOpeningCashFlowsIntoTheCashFlowBalances() {
        run("closeinit", "gl_accountbook", 2L);

        assertEquals(List.of(2L), run("closeinitcashflow", "gl_accountbook", 2L).getSuccessPkIds());
        // Year amounts of 70 on item 11 and 20 on item 12 are folded into rows that start at
        // 202401.
        assertEquals(List.of("11,202401,999999999999,70", "12,202401,999999999999,20"), rows("select fcfitemid, fperiodid, fendperiodid,"
                + " cast(fyearamount as int) from t_gl_cashflow where forgid = 2 order by fcfitemid"));
        assertEquals(List.of("1"), rows("select fisendinitcashflow from t_gl_accountbook where fid = 2"));
    }

    @Test
    void endingCashFlowInitialisationIsRefusedOnANetIncreaseOtherThanTheCashAccountsAndBeforeTheBalances() {
        run("closeinit", "gl_accountbook", 2L, 4L);
        run("closeinitcashflow", "gl_accountbook", 2L);

        // Book 4's net-increase mismatch is reported last, after the refusals for 3 and 2, even
        // though 4 was given first.
        assertEquals(List.of("3: 【Org three】科目余额初始化未结束。", "2: 【Org two】已结束初始化，无需重复执行。",
                "4: Org four：根据主表项目计算的“现金及现金等价物净增加额”（本位币）不等于根据科目计算的净增加额（本位币），不允许结束现金流量初始化。"),
                messages(run("closeinitcashflow", "gl_accountbook", 4L, 3L, 2L)));
        // The refused run writes no cash-flow rows for org 4.
        assertEquals(List.of(), rows("select fid from t_gl_cashflow where forgid = 4"));
    }

    @Test
    void endingCashFlowInitialisationAfterTheCashAccountsBalancePeriodTakesTheYearsRise() {
        // Book 4 moves to 202402 with initialisation ended. Its 1002 balance has 300 begin, 40
        // debit and 10 credit for the period, and 80 debit and 10 credit for the year.
        sql("update t_gl_accountbook set fisendinit = '1', fcurperiodid = 202402, fcashinitperiodid = 202402 where fid = 4",
                "insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, faccountid, fcurrencyid, fassgrpid, fperiodid, fendperiodid,"
                + " fbeginlocal, fdebitlocal, fcreditlocal, fendlocal, fyeardebitlocal, fyearcreditlocal) values (1, 4, 1, 1, 1002, 1, 0, 202401, 999999999999, 300, 40, 10, 330, 80, 10)");

        // Book 4 was refused in the earlier case and now passes with this balance in place.
        assertEquals(List.of(4L), run("closeinitcashflow", "gl_accountbook", 4L).getSuccessPkIds());
    }

    @Test
    void endingCashFlowInitialisationTakesBooksWithAndWithoutABalancedCommonAssistTogether() {
        System.setProperty("fi.gl.commonassist.enable", "true");
        try {
            run("closeinit", "gl_accountbook", 2L, 4L);
            // Book 4 gets a balanced common assistant on org, and init cash-flow row 541 gets a
            // year amount of 50.
            sql("insert into t_meta_entityobject (fid, fnumber, fname) values ('bos_org', 'bos_org', 'Org')",
                    "insert into t_bd_commonassist (fid, fnumber, fname, fvaluetype, fvaluesourceid) values (1, 'CA1', 'Org', '1', 'bos_org')",
                    "insert into t_bd_accountbooks_cae (fentryid, fid, fseq, fcomassistid, fisbalance) values (1, 4, 1, 1, '1')",
                    "update t_gl_initcashflow set fyearamount = 50, fyearamountfor = 50 where fid = 541");

            // A book with a balanced common assistant and a book without one both end in one run.
            assertEquals(List.of(2L, 4L), run("closeinitcashflow", "gl_accountbook", 2L, 4L).getSuccessPkIds());
        } finally {
            System.clearProperty("fi.gl.commonassist.enable");
        }
    }

    @Test
    void onTheMainTenantUndoingIsRefusedOnAClosedStartPeriodOfAnOrgNoOtherTenantKeeps() {
        System.setProperty("fi.bd.ctsy.enable", "true");
        // MAIN_TENANT makes this tenant the main one and makes sub1 the keeper of org 2.
        sql(MAIN_TENANT);
        try {
            // Book 1 is refused twice: once for its current period, and once because 2024-01 is
            // closed for an org no other tenant keeps.
            assertEquals(List.of("1: 当前期间不等于初始期间，不能做反初始化操作。", "1: 租户（名称：Main tenant）下的组织“Org one”、账簿“Main book”在“2024-01”已结账。"
                    + "为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。"), messages(run("anticloseinit", "gl_accountbook", 1L)));
        } finally {
            System.clearProperty("fi.bd.ctsy.enable");
        }
    }

    @Test
    void onTheMainTenantAnUndoRefusedForTheEndedCashFlowsCallsNoSubTenant() {
        System.setProperty("fi.bd.ctsy.enable", "true");
        // Book 2 has already ended cash-flow initialisation, which blocks the undo.
        sql(MAIN_TENANT, "update t_gl_accountbook set fisendinit = '1', fisendinitcashflow = '1' where fid = 2");
        try {
            List<String> refused = new ArrayList<>();
            // printed captures the output while the undo runs, and refused collects the messages
            // from inside the lambda.
            String calls = printed(() -> refused.addAll(messages(run("anticloseinit", "gl_accountbook", 2L))));

            assertEquals(List.of("2: 已结束现金流量初始化，不能反初始化。"), refused);
            // Neither sub-tenant URL appears in the output, so the refusal comes before any call
            // to a sub-tenant.
            assertFalse(calls.contains("url=/v2/gl/anticloseinit") || calls.contains("url=/v2/gl/gl_initbalance/deleteByOB"), calls);
        } finally {
            System.clearProperty("fi.bd.ctsy.enable");
        }
    }

    @Test
    void multiTenantModeRefusesEndingWithoutLicenceAndUndoingOnAClosedStartPeriod() {
        System.setProperty("fi.bd.ctsy.enable", "true");
        try {
            // Without the tenant rows, ending initialisation is refused as a whole with the
            // licence message and no success ids.
            OperationResult ended = run("closeinit", "gl_accountbook", 2L);
            assertEquals(List.of(), ended.getSuccessPkIds());
            assertEquals("没有许可，不允许使用该功能。", ended.getMessage());

            // With no tenant rows, the refusal names the tenant by its id, host.
            assertEquals(List.of("1: 当前期间不等于初始期间，不能做反初始化操作。", "1: 租户（名称：host）下的组织“Org one”、账簿“Main book”在“2024-01”已结账。"
                    + "为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。"), messages(run("anticloseinit", "gl_accountbook", 1L)));
        } finally {
            System.clearProperty("fi.bd.ctsy.enable");
        }
    }
}

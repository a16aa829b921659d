/*
 * Tests gl_voucher submit over voucher-submit.sql, with 1001 and 1002 saved before each test.
 * Submit is expected to write balance log rows, period balances and cash-flow rows, to audit or
 * post as well when asked, to insert a row for an earlier period and shift the later ones, and to
 * be withdrawn only when a parameter allows. Three system properties that single tests switch on
 * are cleared after every test.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class VoucherSubmitOpTest extends HostTest {

    /**
     * Rows come ordered by account, then start period, so an earlier period's row comes before the
     * later one of the same account.
     */
    private static final String BALANCES = "select faccountid, fperiodid, fendperiodid, fbeginlocal, fdebitlocal, fcreditlocal,"
            + " fendlocal, fcount from t_gl_balance order by faccountid, fperiodid";

    @BeforeEach
    void savedVouchers() {
        script("voucher-submit.sql");
        run("save", "gl_voucher", 1001L, 1002L);
    }

    @AfterEach
    void parametersOff() {
        System.clearProperty("fi.gl.voucher.unsubmit.enable");
        System.clearProperty("fi.bd.ctsy.enable");
        System.clearProperty("fi.gl.reciprocal.realtimewriteoff");
    }

    @Test
    void submitWritesBalanceAndCashFlowLogsAndBalances() {
        assertEquals(List.of(1001L, 1002L), run("submit", "gl_voucher", 1001L, 1002L).getSuccessPkIds());

        assertEquals(List.of("1001,B", "1002,B"), rows("select fid, fbillstatus from t_gl_voucher where fid in (1001, 1002) order by fid"));
        // One log row per voucher and account, with count 1, operation submit and calculated flag
        // 1: 1001 debits account 1002 by 100 and credits 6001, 1002 the reverse with 250.
        assertEquals(List.of("1001,1002,100.0000000000,0.0000000000,1,submit,1", "1001,6001,0.0000000000,100.0000000000,1,submit,1",
                "1002,1002,0.0000000000,250.0000000000,1,submit,1", "1002,6001,250.0000000000,0.0000000000,1,submit,1"),
                rows("select fvoucherid, faccountid, fdebitlocal, fcreditlocal, fcount, foperation, fcalculated"
                        + " from t_gl_balance_log order by fvoucherid, faccountid"));
        // The balances sum both vouchers: account 1002 has debit 100, credit 250, end -150 (0 +
        // 100 - 250) and count 2; 6001 mirrors it with end 150.
        assertEquals(List.of("1002,202402,999999999999,0.0000000000,100.0000000000,250.0000000000,-150.0000000000,2",
                "6001,202402,999999999999,0.0000000000,250.0000000000,100.0000000000,150.0000000000,2"), rows(BALANCES));
        // Item 11 gets 100 on the debit side from 1001 and item 0 gets -250 on the credit side
        // from 1002, year amounts equal to the amounts.
        assertEquals(List.of("0,6001,1,-1,-250.0000000000,-250.0000000000", "11,6001,1,1,100.0000000000,100.0000000000"),
                rows("select fcfitemid, faccountid, ftype, fdc, famount, fyearamount from t_gl_cashflow order by fcfitemid"));
    }

    @Test
    void submitWithVchstatusAlsoAuditsOrPosts() {
        // vchstatus=C makes submit also audit 1001; P audits and posts 1002.
        runWith("vchstatus=C", "submit", "gl_voucher", 1001L);
        runWith("vchstatus=P", "submit", "gl_voucher", 1002L);

        assertEquals(List.of("1001,C,1,0,0", "1002,C,1,1,1"),
                rows("select fid, fbillstatus, fauditorid, fispost, fposterid from t_gl_voucher where fid in (1001, 1002) order by fid"));
    }

    @Test
    void anEarlierPeriodGetsItsOwnBalanceRowAndMovesTheLaterOnes() {
        // The book's current period set to 202401 lets 1005 be saved there; 1001 is submitted
        // first so 202402 already has balance rows.
        sql("update t_gl_accountbook set fcurperiodid = 202401");
        run("save", "gl_voucher", 1005L);
        run("submit", "gl_voucher", 1001L);

        assertEquals(List.of(1005L), run("submit", "gl_voucher", 1005L).getSuccessPkIds());

        // 1005 adds 10 to account 1002 in a row closed at 202401; the 202402 row then opens at 10
        // and ends at 110 (10 + 100 - 0), and 6001 likewise at -10 and -110.
        assertEquals(List.of("1002,202401,202401,0.0000000000,10.0000000000,0.0000000000,10.0000000000,1",
                "1002,202402,999999999999,10.0000000000,100.0000000000,0.0000000000,110.0000000000,1",
                "6001,202401,202401,0.0000000000,0.0000000000,10.0000000000,-10.0000000000,1",
                "6001,202402,999999999999,-10.0000000000,0.0000000000,100.0000000000,-110.0000000000,1"), rows(BALANCES));
    }

    @Test
    void withdrawBringsASubmittedVoucherBackOnlyWhenTheParameterIsOn() {
        run("submit", "gl_voucher", 1001L, 1002L);

        // With the parameter off, the whole operation is refused with one message rather than one
        // per voucher.
        assertEquals("凭证不支持撤销。", run("unsubmit", "gl_voucher", 1001L).getMessage());

        System.setProperty("fi.gl.voucher.unsubmit.enable", "true");
        assertEquals(List.of(1001L), run("unsubmit", "gl_voucher", 1001L).getSuccessPkIds());
        // A second withdraw of 1001, now back at A, is refused.
        assertEquals(List.of("1001: 只有已提交的凭证才能撤销。"), messages(run("unsubmit", "gl_voucher", 1001L)));

        assertEquals(List.of("1001,A", "1002,B"), rows("select fid, fbillstatus from t_gl_voucher where fid in (1001, 1002) order by fid"));
        // The balances now hold 1002 alone: account 1002 credit 250 and end -250 with count 1,
        // 6001 debit 250 and end 250.
        assertEquals(List.of("1002,202402,999999999999,0.0000000000,0.0000000000,250.0000000000,-250.0000000000,1",
                "6001,202402,999999999999,0.0000000000,250.0000000000,0.0000000000,250.0000000000,1"), rows(BALANCES));
        // Item 11's amount returns to 0 while its row remains.
        assertEquals(List.of("0,-250.0000000000", "11,0.0000000000"), rows("select fcfitemid, famount from t_gl_cashflow order by fcfitemid"));
    }

    @Test
    void realTimeWriteOffGivesTheLogsOfAccountCurrentAccountsTheirAssistGroup() {
        run("save", "gl_voucher", 1007L);
        System.setProperty("fi.gl.reciprocal.realtimewriteoff", "true");

        assertEquals(List.of(1007L), run("submit", "gl_voucher", 1007L).getSuccessPkIds());

        // With real-time write-off on, the log row of account 1221 carries its assist group 31
        // into faccassgrpid with facccalculated 0, while 6001 has 1 and 0.
        assertEquals(List.of("1221,31,0,31", "6001,0,1,0"),
                rows("select faccountid, fassgrpid, facccalculated, faccassgrpid from t_gl_balance_log order by faccountid"));
    }

    @Test
    void multiTenantSubmitIsRefusedByTheLicenceCheck() {
        System.setProperty("fi.bd.ctsy.enable", "true");

        OperationResult result = run("submit", "gl_voucher", 1001L);

        // In multi-tenant mode submit fails the licence check and 1001 stays at A.
        assertEquals(List.of("1001: 没有许可，不允许使用该功能。"), messages(result));
        assertEquals(List.of("A"), rows("select fbillstatus from t_gl_voucher where fid = 1001"));
    }

    @Test
    void aReversalSubmittedAfterAnOrdinaryVoucherWritesOffItsAccountCurrentEntries() {
        // Builds 1008 as a reversal of 1001 with negated amounts, a reverse relation from 1001 to
        // 1008 not yet effective, and one account-current row for each voucher, both at status 0.
        sql("insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, fbookeddate, fbizdate,"
                        + " fisreverse, fagainsttype, fsourcebill, floccurrency) values (1008, 'V8', 'A', 1, 1, 1, 202402, 1, '2024-02-20', '2024-02-20', '1', '1', 1001, 1)",
                "insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fcurrencyid, flocaldebit, foriginaldebit,"
                        + " flocalcredit, foriginalcredit, fmaincfitemid, fmaincfamount) values (13, 1008, 1, 'reversal', 1002, 1, -100, -100, 0, 0, 0, 0),"
                        + " (14, 1008, 2, 'reversal', 6001, 1, 0, 0, -100, -100, 11, -100)",
                "insert into t_gl_reverserelation (fid, fsrcentity, ftargentity, fagainsttype, fiseffective) values (1, 1001, 1008, '1', '0')",
                "insert into t_gl_acccurrent (fid, fvoucherid, forgid, fbooktypeid, faccounttableid, faccountid, famount, fstatus) values"
                        + " (1, 1001, 1, 1, 1, 1002, 100, '0'), (2, 1008, 1, 1, 1, 1002, -100, '0')");
        // 1001 is submitted alone first so the reversal is submitted after the ordinary voucher.
        run("submit", "gl_voucher", 1001L);

        assertEquals(List.of(1002L, 1008L), run("submit", "gl_voucher", 1002L, 1008L).getSuccessPkIds());

        // Submitting 1008 sets both account-current rows, the original's and the reversal's, to
        // status 2.
        assertEquals(List.of("1,2", "2,2"), rows("select fid, fstatus from t_gl_acccurrent order by fid"));
    }
}

/*
 * Runs void, un-void, delete, reverse and cash-flow adjustment undo on vouchers 8001 to 8009. It
 * checks the refusal messages and the rows left in balances, relations, notices, filing and code
 * recycling. Setup loads voucher-cancel.sql and submits 8001, 8002 and 8007. The two system
 * properties some tests set are cleared after every test.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.gl.HostTest;

/** Voiding, un-voiding, deleting and reversing vouchers, and undoing the cash-flow adjustment. */
class VoucherCancelOpTest extends HostTest {

    /**
     * Bill status of 8001 to 8008. BANK reads the end balance of account 1002.
     */
    private static final String STATUS = "select fid, fbillstatus from t_gl_voucher where fid between 8001 and 8008 order by fid";
    private static final String BANK = "select fendlocal from t_gl_balance where faccountid = 1002";

    @BeforeEach
    void submitted() {
        script("voucher-cancel.sql");
        // Submitting puts these three into the balances. 8003 stays unsubmitted, which the later
        // refusals rely on.
        run("submit", "gl_voucher", 8001L, 8002L, 8007L);
    }

    @AfterEach
    void parametersOff() {
        System.clearProperty("fi.gl.param.modifyauditedcf");
        System.clearProperty("fi.gl.param.mdifyhiscfitem.1");
    }

    @Test
    void voidTakesSubmittedVouchersOutOfTheBalancesAndUnvoidPutsThemBack() {
        assertEquals(List.of(8001L, 8002L), run("cancel", "gl_voucher", 8001L, 8002L, 8003L).getSuccessPkIds());
        assertEquals(List.of("8003: 已提交凭证才允许作废。"), messages(run("cancel", "gl_voucher", 8003L)));
        // 50 is left after voiding 8001 and 8002. Un-voiding 8001 brings it to 90, so 8001 adds
        // 40.
        assertEquals(List.of("50.0000000000"), rows(BANK));

        assertEquals(List.of(8001L), run("anticancel", "gl_voucher", 8001L).getSuccessPkIds());
        assertEquals(List.of("8001: 只有已作废的凭证才能反作废。"), messages(run("anticancel", "gl_voucher", 8001L)));

        // 8001 is back at B, 8002 stays voided at D, and 8003 is still at A.
        assertEquals(List.of("8001,B", "8002,D", "8003,A"), rows(STATUS).subList(0, 3));
        assertEquals(List.of("90.0000000000"), rows(BANK));
    }

    @Test
    void voidRefusesCheckedNoticesAndWrittenOffVouchers() {
        // Adds a checked notice on 8001 and an account-current row with status '2' on 8002.
        sql("insert into t_gl_cfnotice (fid, fvoucherid, fcheckstatus) values (3, 8001, '1')",
                "insert into t_gl_acccurrent (fid, fvoucherid, forgid, fstatus) values (1, 8002, 1, '2')");

        assertEquals(List.of("8001: 该凭证已勾稽通知单，不可作废。", "8002: 已核销的凭证不可作废。"),
                messages(run("cancel", "gl_voucher", 8001L, 8002L)));
    }

    @Test
    void deleteRemovesVouchersWithTheirEntriesRelationsNoticesAndFiling() {
        // 8002 is voided first so that the delete below takes a submitted, a voided and an
        // unsubmitted voucher.
        run("cancel", "gl_voucher", 8002L);

        assertEquals(List.of(8001L, 8002L, 8003L), run("delete", "gl_voucher", 8001L, 8002L, 8003L, 8004L).getSuccessPkIds());
        assertEquals(List.of("8004: 已复核的凭证不允许删除。"), messages(run("delete", "gl_voucher", 8004L)));

        assertEquals(List.of("8004"), rows("select fid from t_gl_voucher where fid between 8001 and 8004 order by fid"));
        assertEquals(List.of("0"), rows("select count(*) from t_gl_voucherentry where fid in (8001, 8002, 8003)"));
        // Deleting submitted 8001 takes its 40 out of the bank balance, which goes back to 50.
        assertEquals(List.of("50.0000000000"), rows(BANK));
        assertEquals(List.of("0"), rows("select count(*) from t_gl_voucherrelation"));
        assertEquals(List.of("8004"), rows("select fvoucherid from t_gl_acnotice"));
        // Filing data of the deleted voucher is kept, with voucher 0 and status 2. Number C2 of
        // 8002 is recycled.
        assertEquals(List.of("0,2"), rows("select fvoucherid, ffilingstatus from t_gl_filingdata"));
        assertEquals(List.of("C2"), rows("select fnumber from t_bos_coderecycle"));
    }

    @Test
    void deleteRefusesAuditedWrittenOffAndSynchronisedVouchers() {
        // Marks 8003 as written off and makes 8006 the source of a relation to 9999.
        sql("insert into t_gl_acccurrent (fid, fvoucherid, forgid, fstatus) values (1, 8003, 1, '2')",
                "insert into t_gl_voucher_relation (fid, fsrcvoucherid, fdestvoucherid) values (1, 8006, 9999)");

        // Messages follow the order the ids were passed.
        assertEquals(List.of("8005: 暂存、提交或作废状态的凭证才允许删除。", "8003: 已核销的凭证不能删除。", "8006: 存在凭证协同关系，不允许删除。"),
                messages(run("delete", "gl_voucher", 8005L, 8003L, 8006L)));
    }

    @Test
    void reverseMakesARedVoucherWithNegatedAmountsAndTheWriteOffRelation() {
        assertEquals(List.of(8005L), run("against", "gl_voucher", 8005L, 8006L).getSuccessPkIds());
        assertEquals(List.of("8006: 只有已审核的凭证才能冲销。"), messages(run("against", "gl_voucher", 8006L)));

        // The red voucher is at status A, marked as a reversal of type 1 in period 202402, with a
        // debit of -70.
        assertEquals(List.of("A,1,1,202402,2024-02-16 00:00:00.0,83bfebc8000017ac,-70.0000000000"),
                rows("select fbillstatus, fisreverse, fagainsttype, fperiodid, fbookeddate, fsourcesys, fdebitlocamount"
                        + " from t_gl_voucher where fsourcebill = 8005"));
        // Each entry's description names the source voucher, and each amount is negated on its own
        // side: 1002 has a debit of -70 and 6001 a credit of -70.
        assertEquals(List.of("1,冲销 2024-02 General C5 号凭证-sale,1002,-70.0000000000,0.0000000000,-70.0000000000",
                "2,冲销 2024-02 General C5 号凭证-sale,6001,0.0000000000,-70.0000000000,0.0000000000"),
                rows("select e.fseq, e.fdescription, e.faccountid, e.flocaldebit, e.flocalcredit, e.foriginaldebit from t_gl_voucherentry e"
                        + " join t_gl_voucher v on v.fid = e.fid where v.fsourcebill = 8005 order by e.fseq"));
        // The relation is not effective (0) until the reversal is submitted.
        assertEquals(List.of("8005,1,0"), rows("select fsrcentity, fagainsttype, fiseffective from t_gl_reverserelation"));
    }

    @Test
    void theWriteOffRelationFollowsTheReversalVoucher() {
        run("against", "gl_voucher", 8005L);
        long reversal = Long.parseLong(rows("select fid from t_gl_voucher where fsourcebill = 8005").get(0));
        String relation = "select fiseffective from t_gl_reverserelation where ftargentity = " + reversal;

        run("submit", "gl_voucher", reversal);
        // Submitting makes the relation effective, and 8005 cannot be reversed a second time.
        assertEquals(List.of("1"), rows(relation));
        assertEquals(List.of("8005: 凭证已全部冲销。"), messages(run("against", "gl_voucher", 8005L)));
        run("cancel", "gl_voucher", reversal);
        // Voiding the reversal sets the relation to 0, and un-voiding sets it back to 1.
        assertEquals(List.of("0"), rows(relation));
        run("anticancel", "gl_voucher", reversal);
        assertEquals(List.of("1"), rows(relation));
        run("cancel", "gl_voucher", reversal);
        sql("delete from t_gl_voucher where fid = 8005");
        // With source 8005 deleted, un-voiding the reversal is refused.
        assertEquals(List.of(reversal + ": 冲销的原凭证不存在。"), messages(run("anticancel", "gl_voucher", reversal)));
        run("delete", "gl_voucher", reversal);
        // Deleting the reversal also removes its relation.
        assertEquals(List.of(), rows(relation));
    }

    @Test
    void undoingTheCashFlowAdjustmentClearsSupplementaryItemsAndSubmitsAgain() {
        assertEquals(List.of(8007L), run("cancelcfadjust", "gl_voucher", 8007L, 8008L).getSuccessPkIds());
        assertEquals(List.of("8008: 凭证已归档，无法取消调整。"), messages(run("cancelcfadjust", "gl_voucher", 8008L)));

        // 8007 is submitted again with supp status 'a'. 8008 is left as it was and keeps item 12
        // on entry 80082.
        assertEquals(List.of("8007,B,a", "8008,B,b"), rows("select fid, fbillstatus, fsuppstatus from t_gl_voucher where fid in (8007, 8008) order by fid"));
        assertEquals(List.of("80071,0", "80072,0", "80081,0", "80082,12"),
                rows("select fentryid, fsuppcfitemid from t_gl_voucherentry where fid in (8007, 8008) order by fentryid"));
    }

    @Test
    void undoingTheCashFlowAdjustmentRefusesClosedPeriodsAuditedVouchersAndReconciledOnes() {
        // Makes 8001 audited and adds a reconciliation record on an entry of 8002.
        sql("update t_gl_voucher set fbillstatus = 'C' where fid = 8001",
                "insert into t_gl_ictrecord (fid, fvoucherid, fentryid) values (1, 8002, 80022)");
        // 8002's message comes before 8001's, even though 8001 was passed first.
        assertEquals(List.of("8002: 凭证C2：已存在下游内部交易对账数据，当前操作失败。",
                "8001: “修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。"),
                messages(run("cancelcfadjust", "gl_voucher", 8001L, 8002L)));
        System.setProperty("fi.gl.param.modifyauditedcf", "true");
        // With the parameter on, audited 8001 is undone and stays at C.
        assertEquals(List.of(8001L), run("cancelcfadjust", "gl_voucher", 8001L).getSuccessPkIds());
        assertEquals(List.of("8001,C"), rows("select fid, fbillstatus from t_gl_voucher where fid = 8001"));

        // Moves every book to 202403, so the 202402 period of 8007 counts as closed.
        sql("update t_gl_accountbook set fcurperiodid = 202403");
        assertEquals(List.of("8007: 当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。"),
                messages(run("cancelcfadjust", "gl_voucher", 8007L)));
    }

    @Test
    void undoingTheCashFlowAdjustmentTellsClosedPeriodsApartByBookType() {
        sql("insert into t_bd_accountbookstype (fid, fnumber, fname) values (2, 'SIDE', 'Side book')");
        // Book 2 shares org 1 but has book type 2 and is at 202403. 8007 in book 1 passes, and
        // only 8009 is refused.
        bookTwoPast202402WithVoucherC9(1, 2, "0");

        assertEquals(List.of("8009: 当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。"),
                messages(run("cancelcfadjust", "gl_voucher", 8007L, 8009L)));
    }

    @Test
    void undoingTheCashFlowAdjustmentJudgesEachVoucherOfABatchByItsOwnOrg() {
        // 8009 of org 2 is refused with this switch on, while 8007 of org 1 passes in the same
        // batch.
        System.setProperty("fi.gl.param.mdifyhiscfitem.1", "true");
        sql("insert into t_org_org (fid, fnumber, fname) values (2, 'ORG2', 'Org two')");
        bookTwoPast202402WithVoucherC9(2, 1, "1");

        assertEquals(List.of("8009: 当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。"),
                messages(run("cancelcfadjust", "gl_voucher", 8007L, 8009L)));
    }

    /** Book 2 of the org and book type, already at 2024-03, and C9 (8009), a 2024-02 voucher in it. */
    private static void bookTwoPast202402WithVoucherC9(long orgId, long bookTypeId, String isMainBook) {
        // Adds book 2, which starts at 202401 and is already at 202403, and voucher 8009 in period
        // 202402 at status A with supp status 'b'.
        sql("insert into t_gl_accountbook (fid, fnumber, fname, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fbasecurrencyid,"
                        + " fstartperiodid, fcurperiodid, fdefaultvouchertypeid, fismainbook, fenable) values (2, 'B2', 'Book two', "
                        + orgId + ", " + bookTypeId + ", 1, 1, 1, 202401, 202403, 1, '" + isMainBook + "', '1')",
                "insert into t_gl_voucher (fid, fbillno, fbillstatus, fischeck, fispost, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid,"
                        + " fbookeddate, fbizdate, fsourcetype, fsuppstatus, fdescription, floccurrency) values"
                        + " (8009, 'C9', 'A', 'a', '0', " + orgId + ", 2, " + bookTypeId + ", 202402, 1, '2024-02-17', '2024-02-17', '0', 'b', 'cash sale', 1)");
    }
}

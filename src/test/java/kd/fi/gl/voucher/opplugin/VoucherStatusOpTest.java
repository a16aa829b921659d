/*
 * Runs the voucher status operations (audit, unaudit, post, unpost, cashier uncheck, mark and
 * unmark error) on vouchers from voucher-status.sql, with 1001 and 1002 saved and submitted before
 * each test. The STATUS query reads bill status, auditor, posted flag, poster, cashier check,
 * cashier, error status and error reason, so one row string captures the whole state an operation
 * leaves. The sync-delete parameter and multi-tenant mode, each switched on by single tests, are
 * cleared after every test.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class VoucherStatusOpTest extends HostTest {

    /**
     * Column order matters: an expected string such as 1001,C,1,0,0,b,0,0, reads status C, auditor
     * 1, not posted, poster 0, check flag b, cashier 0, error status 0 and an empty reason.
     */
    private static final String STATUS = "select fid, fbillstatus, fauditorid, fispost, fposterid, fischeck, fcashierid, ferrorstatus, ferrormsg"
            + " from t_gl_voucher where fid in (%s) order by fid";

    @BeforeEach
    void submittedVouchers() {
        script("voucher-status.sql");
        // Save then submit puts 1001 and 1002 in status B; the ids in the 7000s are used as
        // stored.
        run("save", "gl_voucher", 1001L, 1002L);
        run("submit", "gl_voucher", 1001L, 1002L);
    }

    @AfterEach
    void parametersOff() {
        System.clearProperty("fi.gl.param.syndel");
        System.clearProperty("fi.bd.ctsy.enable");
    }

    /** The mark-error operation on the stored voucher with the reason entered, as a form hands it. */
    private static OperationResult markError(long id, String reason) {
        return runEdited("errormsg", reason, "", "markerror", "gl_voucher", id);
    }

    @Test
    void auditClearsTheErrorMarkAndCopiesIntoTheSubscribedBook() {
        // Marking 1001 first makes the audit report the mark as a message while still counting
        // 1001 among the successes.
        markError(1001L, "wrong account");

        OperationResult result = run("audit", "gl_voucher", 1001L, 1002L);

        assertEquals(List.of(1001L, 1002L), result.getSuccessPkIds());
        assertEquals(List.of("1001: 凭证已被标错（wrong account），审核将清除标错。"), messages(result));
        // Both vouchers end at C with auditor 1, and 1001's error status is back at 0 with an
        // empty reason.
        assertEquals(List.of("1001,C,1,0,0,b,0,0,", "1002,C,1,0,0,b,0,0,"), rows(String.format(STATUS, "1001, 1002")));
        // Book 2 receives one copy per audited voucher, linked through t_gl_voucher_relation, with
        // the same bill number and starting in status A.
        assertEquals(List.of("1001,V1,A", "1002,V2,A"), rows("select r.fsrcvoucherid, v.fbillno, v.fbillstatus from t_gl_voucher_relation r"
                + " join t_gl_voucher v on v.fid = r.fdestvoucherid and v.fbookid = 2 order by r.fsrcvoucherid"));
    }

    @Test
    void auditOfACarryOverVoucherWritesOffItsAccountCurrentEntries() {
        assertEquals(List.of(7007L), run("audit", "gl_voucher", 7007L).getSuccessPkIds());

        // Audit of 7007 sets account-current rows 1 and 2 to status 2 and leaves row 3 at 0.
        assertEquals(List.of("1,2", "2,2", "3,0"), rows("select fid, fstatus from t_gl_acccurrent order by fid"));
    }

    @Test
    void unauditBringsBackToSubmittedAndWithSyndelDeletesTheCopy() {
        // With syndel on, unaudit also deletes the voucher's copy in book 2.
        System.setProperty("fi.gl.param.syndel", "true");
        run("audit", "gl_voucher", 1001L, 1002L);

        assertEquals(List.of(1001L), run("antiaudit", "gl_voucher", 1001L).getSuccessPkIds());

        // 1001 falls back to B with auditor 0, while 1002 stays audited.
        assertEquals(List.of("1001,B,0,0,0,b,0,0,", "1002,C,1,0,0,b,0,0,"), rows(String.format(STATUS, "1001, 1002")));
        assertEquals(List.of("1002"), rows("select r.fsrcvoucherid from t_gl_voucher_relation r join t_gl_voucher v on v.fid = r.fdestvoucherid"));
        // Only 1002's relation and its single copy in book 2 remain.
        assertEquals(List.of("1"), rows("select count(*) from t_gl_voucher where fbookid = 2"));
    }

    @Test
    void theCopyOfACashierCheckedVoucherStartsUncheckedAndWithSyndelGoesWithTheUnaudit() {
        System.setProperty("fi.gl.param.syndel", "true");
        // 1001 is cashier-checked (c) before audit; its copy in book 2 is expected at b and status
        // A.
        sql("update t_gl_voucher set fischeck = 'c' where fid = 1001");
        run("audit", "gl_voucher", 1001L);
        assertEquals(List.of("A,b"), rows("select fbillstatus, fischeck from t_gl_voucher where fbookid = 2"));

        assertEquals(List.of(1001L), run("antiaudit", "gl_voucher", 1001L).getSuccessPkIds());
        // With syndel on, unaudit of 1001 leaves no voucher in book 2.
        assertEquals(List.of("0"), rows("select count(*) from t_gl_voucher where fbookid = 2"));
    }

    @Test
    void postAndUnpostAnAuditedVoucher() {
        run("audit", "gl_voucher", 1001L, 1002L);

        assertEquals(List.of(1001L, 1002L), run("post", "gl_voucher", 1001L, 1002L).getSuccessPkIds());
        // Post sets the posted flag and poster to 1 and leaves status at C.
        assertEquals(List.of("1001,C,1,1,1,b,0,0,", "1002,C,1,1,1,b,0,0,"), rows(String.format(STATUS, "1001, 1002")));

        // 7003 is not posted, so it is refused while 1001 is still unposted in the same call.
        OperationResult result = run("antipost", "gl_voucher", 1001L, 7003L);

        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(List.of("7003: 已过账凭证才允许反过账。"), messages(result));
        // Unpost clears the posted flag and poster but keeps the audit.
        assertEquals(List.of("1001,C,1,0,0,b,0,0,"), rows(String.format(STATUS, "1001")));
    }

    @Test
    void postReversesTheVouchersThatAnEnabledRuleOfTheirTypeMatches() {
        run("audit", "gl_voucher", 1001L, 1002L);
        // A code rule numbering gl_voucher with JZ- per book and period, and an enabled rule
        // condition for voucher type 2 that reverses on post, run on time.
        sql("insert into t_bos_coderule (fid, fbizobject, forgid, fprefix, fgroupfields, fseriallength, fcheckunique, fonlyforsubmit)"
                + " values (1, 'gl_voucher', 1, 'JZ-', 'book,period', 4, '1', '0')",
                "insert into t_gl_voucher_rulecondition (fid, fcreateorgid, fvouchertypeid, fexeway, fstrikeopre, fenable) values (1, 1, 2, 'ontime', 'post', '1')");
        // Posting 1001 reports nothing; whether a reversal appears is settled by the last query.
        assertEquals(List.of(), messages(run("post", "gl_voucher", 1001L)));

        // With the condition's voucher type set to 0, posting 1002 is expected to produce a
        // reversal, while posting 1001 under type 2 produced none.
        sql("update t_gl_voucher_rulecondition set fvouchertypeid = 0");
        assertEquals(List.of(), messages(run("post", "gl_voucher", 1002L)));

        // The single reversal points back at 1002, takes JZ-0001 from the code rule, is in status
        // A, flagged reversed, with an empty source type and the debit total negated to -250.
        assertEquals(List.of("1002,JZ-0001,A,1,,-250.0000000000"), rows("select fsourcebill, fbillno, fbillstatus, fisreverse, fsourcetype, fdebitlocamount"
                + " from t_gl_voucher where fsourcebill <> 0"));
    }

    @Test
    void uncheckUndoesTheCashierCheck() {
        // 7001 is unchecked; 1001, never cashier-checked, is refused without stopping the batch.
        OperationResult result = run("uncheck", "gl_voucher", 7001L, 1001L);

        assertEquals(List.of(7001L), result.getSuccessPkIds());
        assertEquals(List.of("1001: 只有已出纳复核的凭证才能取消复核。"), messages(result));
        // 7001 keeps its audit and posting while its check flag returns to b and cashier to 0.
        assertEquals(List.of("7001,C,1,1,1,b,0,,"), rows(String.format(STATUS, "7001")));
    }

    @Test
    void markASubmittedVoucherAsErroneousAndRemoveTheMark() {
        // 1001 accepts the mark; 7003 is refused because it is not in submitted status.
        assertEquals(List.of(1001L), markError(1001L, "wrong account").getSuccessPkIds());
        assertEquals(List.of("7003: 只有已提交的凭证才能标错。"), messages(markError(7003L, "wrong")));
        // Marking sets error status 1 and stores the reason, with status still B.
        assertEquals(List.of("1001,B,0,0,0,b,0,1,wrong account"), rows(String.format(STATUS, "1001")));

        // 1002 was never marked, so it is refused while 1001's mark is removed.
        OperationResult result = run("cancelmarkerror", "gl_voucher", 1001L, 1002L);

        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(List.of("1002: 凭证未标错，无需取消标错。"), messages(result));
        // Removing the mark resets error status to 0 and empties the reason.
        assertEquals(List.of("1001,B,0,0,0,b,0,0,"), rows(String.format(STATUS, "1001")));
    }

    @Test
    void statusRulesRefuseWrongStatusClosedPeriodReversedAndReconciledVouchers() {
        // Each call checks one refusal: audit outside submitted status, post and unpost in a
        // closed period, unpost of a reversed voucher, and unaudit of a posted voucher or one with
        // downstream reconciliation data.
        assertEquals(List.of("1003: 只有已提交的凭证才能审核。"), messages(run("audit", "gl_voucher", 1003L)));
        assertEquals(List.of("7005: 凭证所属期间已结账，请先反结账后再操作凭证。"), messages(run("post", "gl_voucher", 7005L)));
        assertEquals(List.of("7004: 凭证已冲销，无法反过账。", "7005: 凭证所属期间已结账，请先反结账后再操作凭证。"),
                messages(run("antipost", "gl_voucher", 7004L, 7005L)));
        assertEquals(List.of("7001: 凭证已过账，请先反过账再反审核。", "7006: 凭证已生成下游内部交易对账数据，不能反审核。"),
                messages(run("antiaudit", "gl_voucher", 7001L, 7006L)));
    }

    @Test
    void multiTenantSyncsUnpostAndErrorMarksToTheRelatedTenantAndRefusesPost() {
        System.setProperty("fi.bd.ctsy.enable", "true");
        // printed gathers what the block prints so the web API calls to the related tenant can be
        // checked after it.
        String printed = printed(() -> {
            run("antipost", "gl_voucher", 7001L);
            markError(7002L, "wrong account");
            run("cancelmarkerror", "gl_voucher", 7002L);
            // In multi-tenant mode post fails the licence check.
            assertEquals(List.of("7003: 没有许可，不允许使用该功能。"), messages(run("post", "gl_voucher", 7003L)));
        });

        // Each sync goes to tenant sub1 and account acc1 and names the related voucher (9001,
        // 9002); the unpost of 7001 sends status 5 for 9001.
        assertTrue(printed.contains("invokeWebApi tenant=sub1 account=acc1 url=/v2/gl/voucher/synStatus body={vchIdToSynStatusMap={9001=5}}"), printed);
        assertTrue(printed.contains("invokeWebApi tenant=sub1 account=acc1 url=/v2/gl/voucher/markError body={markErrorMap={9002=wrong account}}"), printed);
        assertTrue(printed.contains("invokeWebApi tenant=sub1 account=acc1 url=/v2/gl/voucher/cancelMarkError body={voucherIds=[9002]}"), printed);
        // Locally 7001 is unposted but keeps check flag c and cashier 1, and 7002's mark is gone
        // again.
        assertEquals(List.of("7001,C,1,0,0,c,1,,", "7002,B,0,0,0,b,0,0,"), rows(String.format(STATUS, "7001, 7002")));
    }
}

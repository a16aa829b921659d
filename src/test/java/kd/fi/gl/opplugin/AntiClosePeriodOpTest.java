/*
 * Tests reopening closed periods through the anticloseperiod operation. Each case starts from
 * books 1 and 2 closed once, then calls reopen to set the target period and run the operation. The
 * cases cover undoing initialisations ended later, refusals for a wrong period or an archived
 * report, the reciprocal-init warning, a deleted book, the special permission, open-period mode
 * and a multi-tenant call.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.HostTest;

class AntiClosePeriodOpTest extends HostTest {

    /**
     * Passing this variable accepts the reciprocal-initialisation warning. Without it, the warning
     * stops the whole batch.
     */
    private static final String ACCEPT_WARNING = "UNINITIALIZE_CURRENT_ACCOUNT_WARN=true";
    /**
     * Reads each book's id, current period and cash-flow init-ended flag, to show which books
     * moved.
     */
    private static final String BOOKS = "select fid, fcurperiodid, fisendinitcashflow from t_gl_accountbook order by fid";

    /** Both books closed 2024-02 and stand in 2024-03; the reopen form hands a book with the target period as its current one. */
    @BeforeEach
    void closedBooks() {
        script("closeperiod.sql");
        run("closeperiod", "gl_accountbook", 1L, 2L);
    }

    @AfterEach
    void parametersOff() {
        // Clears the multi-tenant switch set by the last case so it cannot carry into another
        // test.
        System.clearProperty("fi.bd.ctsy.enable");
    }

    /** Reopens the books at the period, as the runner's step "anticloseperiod gl_accountbook IDS set:curperiod_id=PERIOD VARIABLES". */
    private static OperationResult reopen(long periodId, String variables, long... books) {
        // The long ids are boxed into an Object array for the varargs of runEdited.
        return runEdited("curperiod_id", periodId, variables, "anticloseperiod", "gl_accountbook", Arrays.stream(books).boxed().toArray());
    }

    @Test
    void reopeningMovesTheBookBackAndUndoesTheInitialisationsEndedLater() {
        assertEquals(List.of(1L), reopen(202402, ACCEPT_WARNING, 1).getSuccessPkIds());

        // Book 1 is back at 202402 with its cash-flow initialisation undone. Book 2 was not in the
        // batch and stays at 202403.
        assertEquals(List.of("1,202402,0", "2,202403,0"), rows(BOOKS));
        // The reciprocal init state is reset to not ended.
        assertEquals(List.of("0"), rows("select fisendinit from t_gl_reci_init_state"));
        // A close-state row of op type 2 records company 1, period 202402, book 1 and user 1.
        assertEquals(List.of("1,202402,1,2,1"), rows("select fcompanyid, fperiodid, faccountbooks, foptype, fcloseuser"
                + " from t_gl_closestate where foptype = '2'"));
    }

    @Test
    void aLaterPeriodTheCurrentPeriodAndAnArchivedReportAreRefused() {
        sql("insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber) values (202404, '2024-04', '2024-04', 1, 2024, 4)",
                "insert into t_gl_rptarchive (fid, forgid, fbooktypeid, fperiodid, frptentity) values (1, 2, 1, 202402, 'gl_rpt_subledger')");

        // These refusals carry null as their id. Here 202404, inserted just above, is later than
        // the current period 202403.
        assertEquals(List.of("null: 核算组织“Org one” 期间“2024-04” 晚于当前期间2024-03。"),
                messages(reopen(202404, ACCEPT_WARNING, 1)));
        // Reopening the current period itself is refused as needless.
        assertEquals(List.of("null: 核算组织“Org one” 期间“2024-03” 当前期间为反结期间，无需反月结。"),
                messages(reopen(202403, ACCEPT_WARNING, 1)));
        // The archived subledger report of org two in 202402 blocks book 2.
        assertEquals(List.of("null: 核算组织“Org two” 期间“2024-02” gl_rpt_subledger已归档，请先执行“反归档”。"),
                messages(reopen(202402, ACCEPT_WARNING, 2)));

        // After the three refusals, both books still stand at 202403, and book 1 keeps its
        // cash-flow flag.
        assertEquals(List.of("1,202403,1", "2,202403,0"), rows(BOOKS));
    }

    @Test
    void aReciprocalInitialisationEndedLaterWarnsAndStopsTheWholeBatch() {
        // Without the accepting variable, the warning about account 1002 Bank in book 1 stops both
        // books.
        OperationResult result = reopen(202402, "", 1, 2);

        assertEquals(List.of("null: 核算组织“Org one” 期间“2024-03” 1002 Bank。"), messages(result));
        // The warning is told apart from other errors by its error code.
        assertEquals("UNINITIALIZE_CURRENT_ACCOUNT_WARN", result.getAllErrorInfo().get(0).getErrorCode());
        assertEquals(List.of("1,202403,1", "2,202403,0"), rows(BOOKS));
    }

    @Test
    void aBookDeletedSinceTheFormListedItIsReportedAndTheNextBookIsStillReopened() {
        // Both books are loaded and given the target period before book 1's row is deleted, as a
        // form that listed them earlier would hand them.
        DynamicObject[] books = {BusinessDataServiceHelper.loadSingle(1L, "gl_accountbook"), BusinessDataServiceHelper.loadSingle(2L, "gl_accountbook")};
        Arrays.stream(books).forEach(b -> b.set("curperiod_id", 202402L));
        sql("delete from t_gl_accountbook where fid = 1");
        OperateOption option = OperateOption.create();
        option.setVariableValue("UNINITIALIZE_CURRENT_ACCOUNT_WARN", "true");

        // Calls the operation service directly so the loaded objects are passed as they are, with
        // the warning accepted.
        OperationResult result = OperationServiceHelper.executeOperate("anticloseperiod", "gl_accountbook", books, option);

        // Book 1 is reported as missing, and book 2 still reopens to 202402.
        assertEquals(List.of(2L), result.getSuccessPkIds());
        assertEquals(List.of("null: 核算组织“Org one” 期间“2024-02” 账簿不存在。"), messages(result));
        assertEquals(List.of("2,202402,0"), rows(BOOKS));
    }

    @Test
    void underTheSpecialPermItemOnlyTheUserWhoClosedMayReopenAcrossPeriods() {
        // The antiClosePeriod special permission item is enabled, and org two is marked as closed
        // by user 2, so the reopen is refused.
        sql("insert into t_gl_specialpermitem (fid, fnumber, fenable) values (1, 'antiClosePeriod', '1')",
                "update t_gl_closestate set fcloseuser = '2' where fcompanyid = 2");

        assertEquals(List.of("null: 核算组织“Org two” 期间“2024-02” 反结账人和结账人不是同一个人。"),
                messages(reopen(202402, ACCEPT_WARNING, 2)));

        // Adding user 1 to the item's user list lets the same reopen pass.
        sql("insert into t_gl_specialpermitem_user (fpkid, fid, fbasedataid) values (1, 1, 1)");
        assertEquals(List.of(2L), reopen(202402, ACCEPT_WARNING, 2).getSuccessPkIds());
    }

    @Test
    void inOpenPeriodModeAPeriodIsOpenedOnceBesideTheCurrentOne() {
        // Open-period mode opens 202402 as an extra period while the book stays at 202403.
        String open = ACCEPT_WARNING + " is_open_period=true mul_select_period=[202402]";
        assertEquals(List.of(2L), reopen(202403, open, 2).getSuccessPkIds());

        // A second opening of the same period is refused, and only one opened-period row exists.
        assertEquals(List.of("null: 核算组织“Org two” 期间“2024-02” 该期间已反月结。"), messages(reopen(202403, open, 2)));
        assertEquals(List.of("2,1,202402"), rows("select forgid, fbooktypeid, fperiodid from t_gl_openedperiod"));
        assertEquals(List.of("1,202403,1", "2,202403,0"), rows(BOOKS));
    }

    @Test
    void multiTenantReopeningAsksTheSubTenantToReopenFirst() {
        // Turns on multi-tenant mode; the AfterEach method clears it.
        System.setProperty("fi.bd.ctsy.enable", "true");

        List<String> calls = ClosePeriodOpTest.webApiCalls(() ->
                assertEquals(List.of(2L), reopen(202402, ACCEPT_WARNING + " mul_select_period=[202402]", 2).getSuccessPkIds()));

        // Exactly one call is made, to sub1 on the antiClosePeriod path.
        assertEquals(List.of("sub1 /v2/gl/antiClosePeriod"), calls);
    }
}

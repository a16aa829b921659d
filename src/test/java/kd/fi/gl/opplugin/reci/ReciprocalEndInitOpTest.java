/*
 * Runs end-of-initialisation on reciprocal init rows of book 2 (org 2, book type 1), after
 * closeinit.sql is loaded and closeinit has run on book 2. Each passing row turns its opening
 * items into t_gl_acccurrent entries with voucher 0 and records a state row per account. Refused
 * rows leave no entries, and a lock held on the book stops the whole run.
 */
package kd.fi.gl.opplugin.reci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;

class ReciprocalEndInitOpTest extends HostTest {
    /**
     * The context runWith passes so the operation targets org 2 and book type 1.
     */
    private static final String BOOK = "org=2 bookstype=1";

    @BeforeEach
    void endedBook() {
        script("closeinit.sql");
        run("closeinit", "gl_accountbook", 2L);
    }

    @Test
    void endingReciprocalInitialisationTurnsTheOpeningItemsIntoAccountCurrentEntries() {
        OperationResult result = runWith(BOOK, "endinit", "gl_reciprocalinit", 601L, 602L, 603L);

        assertEquals(List.of(601L, 602L), result.getSuccessPkIds());
        // Row 603 is refused because account 1002's init period is not the book's current period.
        // Rows 601 and 602 give items BN1 and BN2 on 1002 and BN3 on 6001 with an amount of -300.
        assertEquals(List.of("603: 科目“1002”初始化期间不是账簿当前期间，不能结束初始化。"), messages(result));
        assertEquals(List.of("1002,BN1,200,0", "1002,BN2,100,0", "6001,BN3,-300,0"), rows("select faccountid, fbusinessnum,"
                + " cast(famount as int), fvoucherid from t_gl_acccurrent order by fbusinessnum"));
        assertEquals(List.of("1002,202401,1", "6001,202401,1"), rows("select faccountid, fendinitperiodid, fisendinit"
                + " from t_gl_reci_init_state order by faccountid"));
    }

    @Test
    void endingAgainReplacesTheOpeningItems() {
        runWith(BOOK, "endinit", "gl_reciprocalinit", 601L);
        // The new item amounts are 250 and 50, which still sum to the ledger's 300, so the second
        // run passes.
        sql("update t_gl_initacccurrent set famount = 250 where fid = 701", "update t_gl_initacccurrent set famount = 50 where fid = 702");

        runWith(BOOK, "endinit", "gl_reciprocalinit", 601L);

        assertEquals(List.of("BN1,250", "BN2,50"), rows("select fbusinessnum, cast(famount as int) from t_gl_acccurrent order by fbusinessnum"));
        // Still one state row, so ending again replaces the state and items instead of adding to
        // them.
        assertEquals(List.of("1"), rows("select count(*) from t_gl_reci_init_state"));
    }

    @Test
    void openingItemsOtherThanTheLedgerBalanceAndAPeriodOutsideTheVersionAreRefused() {
        // Item 702 drops to 50, giving 200 + 50 = 250 against the ledger's 300, so 601 is refused.
        // Giving 6001 an end date in 202401 makes 602 fail too.
        sql("update t_gl_initacccurrent set famount = 50 where fid = 702", "update t_bd_account set fenddate = '2024-01-15' where fid = 6001");

        OperationResult result = runWith(BOOK, "endinit", "gl_reciprocalinit", 601L, 602L);

        assertEquals(List.of("601: 科目“1002”的往来期初余额250与总账期初余额300不一致，不能结束初始化。", "602: 6001：科目初始化失败。"), messages(result));
        // Both rows are refused, so no account-current entry is written for either.
        assertEquals(List.of(), rows("select fid from t_gl_acccurrent"));
    }

    @Test
    void endingWhileAnotherEndingHoldsTheBookEndsNothingAndSaysSo() {
        OperationResult[] result = new OperationResult[1];
        // The operation runs inside the callback while book 2 and type 1 are locked under
        // CurrentAcctEndInit. The refusal comes back as the result's message and is not tied to an
        // id.
        Lock.tryLock(2L, 1L, LockKey.CurrentAcctEndInit, () -> result[0] = runWith(BOOK, "endinit", "gl_reciprocalinit", 601L));

        assertEquals(List.of(), result[0].getSuccessPkIds());
        assertEquals("当前账簿正在进行结束初始化，请稍后再试。", result[0].getMessage());
        assertEquals(List.of(), rows("select fid from t_gl_reci_init_state"));
    }
}

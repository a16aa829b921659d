/*
 * Runs save on account book 12 and checks the messages from its common-dimension entries. It
 * covers the count limit, a unique value source, a balance dimension only in the first row, the
 * reciprocal rule, the required flag, the licence for a new book, and a distributed lock per
 * dimension combination. dimensions() rewrites book 12's entries in the database before a save.
 * saveNewBook12 and saveStoredBook12 run the same book as new or as stored.
 */
package kd.fi.gl.opplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.fi.gl.HostTest;

class BookCommonAssistEntryValidatorTest extends HostTest {

    @BeforeEach
    void books() {
        script("accountbooks.sql");
    }

    /** Book 12's common dimensions, each "commonassist,isbalance,isrequire,reciprocal". */
    private static void dimensions(String... rows) {
        // The delete comes first so that each call replaces the whole entry set. Entry ids start
        // at 20 and seq starts at 1.
        sql("delete from t_bd_accountbooks_cae where fid = 12");
        for (int i = 0; i < rows.length; i++) {
            // Each row string is spliced raw into the values list, so it must hold four SQL
            // literals in column order.
            sql("insert into t_bd_accountbooks_cae (fentryid, fid, fseq, fcomassistid, fisbalance, fisrequire, freciprocal) values ("
                    + (20 + i) + ", 12, " + (i + 1) + ", " + rows[i] + ")");
        }
    }

    /** Saves book 12 as a new book (the runner's "new:" step takes it out of the database). */
    private static List<String> saveNewBook12() {
        return messages(runNew("save", "gl_accountbook", 12L));
    }

    private static List<String> saveStoredBook12() {
        return messages(run("save", "gl_accountbook", 12L));
    }

    @Test
    void refusesMoreCommonDimensionsThanTheBillParameterAllows() {
        // The book's entries from accountbooks.sql are expected to exceed the limit of 2.
        assertEquals(List.of("0: 公共维度最多设置“2”个。"), saveNewBook12());
    }

    @Test
    void checksTheEntriesThenTheLicence() {
        // Gives dimension 2 the value source 'bos_org', which makes the pair 1 and 2 fail the
        // uniqueness check.
        sql("update t_bd_commonassist set fvaluesourceid = 'bos_org' where fid = 2");
        dimensions("1,'0','1','0'", "2,'0','1','0'");
        assertEquals(List.of("12: 公共维度值来源或辅助值来源不唯一。"), saveStoredBook12());

        dimensions("1,'0','1','0'", "3,'1','1','0'");
        assertEquals(List.of("12: 平衡公共维度只能设置到第一行。"), saveStoredBook12());

        dimensions("1,'0','1','0'", "3,'0','1','1'");
        assertEquals(List.of("12: 第一个公共维度不是往来核算维度，不允许单独设置第二个公共维度为往来核算。"), saveStoredBook12());

        dimensions("1,'1','1','1'", "3,'0','0','0'");
        assertEquals(List.of("12: 公共维度必须设置为必录。"), saveStoredBook12());

        dimensions("1,'1','1','1'", "3,'0','1','0'");
        // A valid set saves without messages as a stored book. The same entries saved as a new
        // book stop at the licence check instead.
        assertEquals(List.of(), saveStoredBook12());
        assertEquals(List.of("0: 没有许可，不允许修改公共维度。"), saveNewBook12());
    }

    @Test
    void refusesADimensionSetLockedElsewhereAndReleasesItsOwnLocks() {
        dimensions("1,'0','1','0'", "3,'0','1','0'");
        // Holds the lock for the dimension pair 1 and 3 from outside. The save is then refused
        // with a message naming the user.
        DLock other = DLock.create("DIM_LOCK_1_3").fastMode();
        assertTrue(other.tryLock());
        assertEquals("12: “administrator”正在保存相同公共维度的组合，请稍后再试。", saveStoredBook12().get(0));
        other.unlock();

        assertEquals(List.of(), saveStoredBook12());
        // This lock succeeds only if the save above released its own lock on the same pair.
        assertTrue(other.tryLock());
        other.unlock();
    }
}

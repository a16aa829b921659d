/*
 * Runs save on reciprocal write-off schemes built by scheme(). It checks that numbers are unique
 * per org, that an account cannot be reused by a scheme whose write-off way overlaps, and that a
 * refused scheme in a batch does not stop the others. Every test shares the orgs, account table,
 * currency and accounts inserted before each one.
 */
package kd.fi.gl.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class ReciprocalSchemeSaveValidatorTest extends HostTest {

    @BeforeEach
    void baseData() {
        // Org 100 is "Org One", and accounts 501 and 502 are named Receivable and Payable, which
        // is what the messages show.
        sql("insert into t_org_org (fid, fnumber, fname) values (100, 'O1', 'Org One'), (200, 'O2', 'Org Two')",
                "insert into t_bd_accounttable (fid, fnumber) values (10, 'T1')",
                "insert into t_bd_currency (fid, fnumber) values (1, 'CNY')",
                "insert into t_bd_account (fid, fnumber, fname) values (501, '1122', 'Receivable'), (502, '2202', 'Payable')");
    }

    private static void scheme(long id, String number, long org, String writeoffWay, long... accounts) {
        // Each scheme is named "Scheme <id>" and uses account table 10 and verify order '1'.
        sql("insert into t_gl_reciprocal_scheme (fid, fnumber, fname, fuseorgid, faccounttableid, fverifiorder, fwriteoffway)"
                + " values (" + id + ", '" + number + "', 'Scheme " + id + "', " + org + ", 10, '1', '" + writeoffWay + "')");
        for (long account : accounts) {
            // Entry key is id * 10 + account, for example scheme 2 with 502 gives 522.
            sql("insert into t_gl_recischeme_account (fpkid, fid, fbasedataid) values (" + (id * 10 + account) + ", " + id + ", " + account + ")");
        }
    }

    @Test
    void savesSchemesOnOtherAccountsAndSetsTheirStatus() {
        scheme(1, "S1", 100, "1", 501);
        scheme(2, "S2", 100, "1", 502);
        // S1 is reused in org 200, and all three schemes save and get status C.
        scheme(3, "S1", 200, "1", 501);

        OperationResult result = run("save", "gl_reciprocal_scheme", 1L, 2L, 3L);

        assertEquals(List.of(1L, 2L, 3L), result.getSuccessPkIds());
        assertEquals(List.of("1,C", "2,C", "3,C"), rows("select fid, fstatus from t_gl_reciprocal_scheme order by fid"));
    }

    @Test
    void refusesANumberTakenInTheOrganisation() {
        scheme(1, "S1", 100, "1", 501);
        scheme(2, "S1", 100, "1", 502);

        assertEquals(List.of("2: 编号为S1的核销方案已在Org One组织中存在。"), messages(run("save", "gl_reciprocal_scheme", 2L)));
    }

    @Test
    void refusesAnAccountOfAnotherSchemeWhoseWriteOffWayOverlaps() {
        // The write-off ways are '0', '2', '2' and '1'. Scheme 2 clashes on 501 with scheme 1, and
        // scheme 3 clashes on 502 with scheme 2. Scheme 4 uses 502 too but saves.
        scheme(1, "S1", 100, "0", 501);
        scheme(2, "S2", 100, "2", 501, 502);
        scheme(3, "S3", 100, "2", 502);
        scheme(4, "S4", 100, "1", 502);

        assertEquals(List.of("2: Receivable科目已经存在Scheme 1方案中，不能保存。"), messages(run("save", "gl_reciprocal_scheme", 2L)));
        assertEquals(List.of("3: Payable科目已经存在Scheme 2方案中，不能保存。"), messages(run("save", "gl_reciprocal_scheme", 3L)));
        assertEquals(List.of(4L), run("save", "gl_reciprocal_scheme", 4L).getSuccessPkIds());
    }

    @Test
    void checksTheSchemesOfABatchAfterOneWithoutANameOrWithATakenNumber() {
        scheme(1, "S1", 100, "1", 501);
        scheme(2, "S2", 100, "1");
        scheme(3, "S1", 100, "1", 502);
        scheme(4, "S4", 100, "1", 501);
        // Scheme 2 gets an empty name, and it still saves, while 3 and 4 are refused for their own
        // reasons.
        sql("update t_gl_reciprocal_scheme set fname = '' where fid = 2");

        OperationResult result = run("save", "gl_reciprocal_scheme", 2L, 3L, 4L);

        assertEquals(List.of(2L), result.getSuccessPkIds());
        assertEquals(List.of("3: 编号为S1的核销方案已在Org One组织中存在。", "4: Receivable科目已经存在Scheme 1方案中，不能保存。"), messages(result));
    }
}

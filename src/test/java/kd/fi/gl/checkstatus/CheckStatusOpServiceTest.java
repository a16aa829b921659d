/*
 * Runs the checkstatus operation over notices loaded from budgetdiff.sql before each test,
 * asserting the ids reported as successful and each stored row's fcheckstatus afterwards; option
 * variables choose a check type, or an execution schema with a task id.
 */
package kd.fi.gl.checkstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.gl.HostTest;

class CheckStatusOpServiceTest extends HostTest {

    @BeforeEach
    void notices() {
        script("budgetdiff.sql");
    }

    @Test
    void aNoticeOffsetByItsReversalIsCheckedAndOneNotReversedIsNot() {
        // Without a checktype variable no requested id succeeds, while the semi-auto type makes 31
        // and 32 succeed, so 32 is checked though only 31 and 33 were asked for.
        assertEquals(List.of(), run("checkstatus", "gl_acnotice", 31L, 33L).getSuccessPkIds());

        assertEquals(List.of(31L, 32L), runWith("checktype=checktype_semi_auto", "checkstatus", "gl_acnotice", 31L, 33L).getSuccessPkIds());

        assertEquals(List.of("31,1", "32,1", "33,0"), rows("select fid, fcheckstatus from t_gl_acnotice where forgid = 1 order by fid"));
    }

    @Test
    void noticesReversedTogetherAreCheckedByTheirSum() {
        assertEquals(List.of(41L, 42L, 43L), run("checkstatus", "gl_cfnotice", 41L, 42L, 43L).getSuccessPkIds());

        assertEquals(List.of("41,1", "42,1", "43,1"), rows("select fid, fcheckstatus from t_gl_cfnotice order by fid"));
    }

    @Test
    void aSchemaChecksItsOrgsNoticesOncePerTask() {
        assertEquals(List.of(34L, 35L), runWith("gl_intellexecschema=51 taskid=T1", "checkstatus", "gl_acnotice", 34L).getSuccessPkIds());
        assertEquals(List.of("31,0", "32,0", "33,0", "34,1", "35,1", "36,0"), rows("select fid, fcheckstatus from t_gl_acnotice order by fid"));

        // Every row is reset to unchecked and the same schema and task run again; all rows still
        // read 0, so a task already run checks nothing more.
        sql("update t_gl_acnotice set fcheckstatus = '0'");
        runWith("gl_intellexecschema=51 taskid=T1", "checkstatus", "gl_acnotice", 34L);
        assertEquals(List.of("0"), rows("select distinct fcheckstatus from t_gl_acnotice"));
    }
}

/*
 * Runs the delete operation on account books from accountbooks.sql. Book 13, which has no data, is
 * removed, and book 14, which has opening balances, is refused. Rows are then added in other
 * tables for book 13's org 3 and book type 2, and each one is expected to add its own refusal
 * message. The last step shows that a book marked as no business unit is deleted even with an
 * opening balance row in its org and type.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class GLAccountBookDeleteValidatorTest extends HostTest {

    @BeforeEach
    void books() {
        script("accountbooks.sql");
    }

    @Test
    void deletesABookWithoutDataAndRefusesOneWithOpeningBalances() {
        OperationResult result = run("delete", "gl_accountbook", 13L, 14L);

        assertEquals(List.of(13L), result.getSuccessPkIds());
        assertEquals(List.of("14: 存在科目余额初始化数据 或 结束了科目余额初始化，不能删除账簿。"), messages(result));
        assertEquals(List.of("14"), rows("select fid from t_gl_accountbook where fid in (13, 14)"));
    }

    @Test
    void refusesABookWithAnyOtherDataOrSchemeButLeavesOneThatIsNoBusinessUnit() {
        // Every row except the last uses org 3 and book type 2, which ties it to book 13. The
        // initbalance row for org 4 and type 0 only matters after book 13 is moved there below.
        sql("update t_gl_accountbook set fisendinitcashflow = '1' where fid = 13",
                "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid) values (1, 3, 2)",
                "insert into t_fah_subledger (fid, forgid, fbooktypeid) values (1, 3, 2)",
                "insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid) values (1, 'V1', 3, 2)",
                "insert into t_gl_tempvoucher_index (fid, forgid, fvoucherid) values (1, 3, 1)",
                "insert into t_gl_autotrans (fid, forgid, fbooktypeid) values (1, 3, 2)",
                "insert into t_gl_initbalance (fid, forgid, fbooktypeid) values (2, 4, 0)");

        // One message is expected per kind of data, in this order. The auto-transfer message ends
        // with a newline.
        assertEquals(List.of("13: 存在现金流量初始化数据 或 结束了现金流量初始化，不能删除账簿。",
                "13: 存在往来初始化数据，不能删除账簿。",
                "13: 存在子分类账数据，不能删除会计账簿。",
                "13: 存在“暂存”凭证数据，不能删除会计账簿。",
                "13: 编码为 ORG3 的组织在编码为 SUB 的账簿类型下存在自动转账方案，请删除已存在的方案后删除账簿。\n"),
                messages(run("delete", "gl_accountbook", 13L)));

        sql("insert into t_gl_balance (fid, forgid, fbooktypeid) values (2, 3, 2)");
        // The balance row adds a message at index 3, ahead of the temporary-voucher message, so
        // the other messages move down.
        assertEquals("13: 存在余额数据，不能删除会计账簿。", messages(run("delete", "gl_accountbook", 13L)).get(3));

        // After this update book 13 sits in org 4 and type 0, where an initbalance row exists, yet
        // the delete is expected to succeed.
        sql("update t_gl_accountbook set fisbizunit = '0', forgid = 4, fbooktypeid = 0 where fid = 13");
        assertEquals(List.of(13L), run("delete", "gl_accountbook", 13L).getSuccessPkIds());
    }
}

/*
 * Runs save on multi-column schemes and checks the rules on the entry column fdc. Schemes that mix
 * '2' with '1' are refused, and so is a scheme with 51 rows of '2' under a limit of 100 columns.
 */
package kd.fi.gl.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class MulColSchemeSaveOpTest extends HostTest {

    @Test
    void savesSchemesWithOneKindOfDirection() {
        // Scheme 1 mixes '1' and '0' without any '2', and scheme 2 has only '2'. Both are expected
        // to save.
        sql("insert into t_gl_mulcolscheme (fid, fnumber) values (1, 'M1'), (2, 'M2')",
                "insert into t_gl_mulcolschemeentry (fentryid, fid, fseq, fdc) values (1, 1, 1, '1'), (2, 1, 2, '0'), (3, 2, 1, '2')");

        OperationResult result = run("save", "gl_mulcolscheme", 1L, 2L);

        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
        assertEquals(List.of(), messages(result));
    }

    @Test
    void refusesBidirectionalMixedWithADirectionOrOverHalfTheColumnLimit() {
        // Scheme 1 mixes '2' with '1'. The loop gives scheme 2 51 rows of '2', ids 101 to 151 and
        // seq 1 to 51.
        StringBuilder rows = new StringBuilder("(1, 1, 1, '2'), (2, 1, 2, '1')");
        for (int i = 1; i <= 51; i++) {
            rows.append(", (").append(100 + i).append(", 2, ").append(i).append(", '2')");
        }
        sql("insert into t_gl_mulcolscheme (fid, fnumber) values (1, 'M1'), (2, 'M2')",
                "insert into t_gl_mulcolschemeentry (fentryid, fid, fseq, fdc) values " + rows);

        OperationResult result = run("save", "gl_mulcolscheme", 1L, 2L);

        assertEquals(List.of(), result.getSuccessPkIds());
        // 51 rows are over half of the limit of 100, so scheme 2 is refused.
        assertEquals(List.of("1: 当前方案已配置“双向”，不可再选择方向为“借”或“贷”的科目或核算维度。请调整方案配置。",
                "2: 报表栏目允许上限为100行，保存失败。"), messages(result));
    }
}

/*
 * Tests the save checks of difference-item mappings, saving six from budgetdiff.sql at once so
 * each refusal sits beside the two that pass.
 */
package kd.fi.gl.govt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class GovDiffItemMappingSaveValidatorTest extends HostTest {

    @BeforeEach
    void mappings() {
        script("budgetdiff.sql");
    }

    @Test
    void cashCheckAccountsDuplicatesAndMismatchedAccountsAreRefused() {
        OperationResult result = run("save", "gl_diffitemmapping", 21L, 22L, 23L, 24L, 25L, 26L);

        assertEquals(List.of(21L, 22L), result.getSuccessPkIds());
        // The duplicate messages for 24 and 25 come before the single-row messages for 23 and 26,
        // so the list is not in id order. Mapping 26 breaks two rules and gets both messages.
        assertEquals(List.of(
                "24: 导入数据中“Expense not budget expenditure”下检查科目“2201”和差异科目“5001”存在重复映射关系。",
                "25: “Income not budget revenue”下已存在检查科目“1122”和差异科目“6001”的映射关系。",
                "23: “检查科目”不能是现金类科目。",
                "26: “差异项目”与“差异科目”不匹配。",
                "26: “检查科目”不能选择“科目类别”为损益、预算收入、预算支出、预算结余类的科目。"), messages(result));
    }
}

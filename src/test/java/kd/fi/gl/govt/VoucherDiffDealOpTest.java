/*
 * Tests how budget vouchers and their difference records in t_gl_voucherdiff behave on submit and
 * delete, using the data of budgetdiff.sql. Voucher 1002 has changed since its differences were
 * set, and voucher 1001 has not.
 */
package kd.fi.gl.govt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class VoucherDiffDealOpTest extends HostTest {

    @BeforeEach
    void budgetVouchers() {
        script("budgetdiff.sql");
    }

    @Test
    void submittingABudgetVoucherChangedAfterItsDifferenceDesignIsRefused() {
        OperationResult result = run("submit", "gl_voucher", 1001L, 1002L);

        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(List.of("1002: 凭证已发生变化，请先清空差异项。"), messages(result));
        // The refusal leaves the difference records of both vouchers in place.
        assertEquals(List.of("1001", "1002"), rows("select fvoucher from t_gl_voucherdiff order by fvoucher"));
    }

    @Test
    void withClearDiffItIsSubmittedAndItsDifferenceRecordsAreClearedAfterCommit() {
        // The submit_clearDiff variable lets the changed voucher 1002 be submitted. Both vouchers
        // move to status B.
        assertEquals(List.of(1001L, 1002L), runWith("submit_clearDiff=true", "submit", "gl_voucher", 1001L, 1002L).getSuccessPkIds());

        assertEquals(List.of("1001,B", "1002,B"), rows("select fid, fbillstatus from t_gl_voucher where fid in (1001, 1002) order by fid"));
        // Only the records of 1002 are removed; those of 1001 stay.
        assertEquals(List.of("1001"), rows("select fvoucher from t_gl_voucherdiff"));
    }

    @Test
    void aChangedVoucherThatAnotherCheckRefusesKeepsItsDifferenceRecords() {
        // Changing the booked date of 1002 makes another submit check refuse it.
        sql("update t_gl_voucher set fbookeddate = '2024-03-10' where fid = 1002");

        assertEquals(List.of(1001L), runWith("submit_clearDiff=true", "submit", "gl_voucher", 1001L, 1002L).getSuccessPkIds());

        // The refused voucher keeps its records, so they are cleared only for vouchers that are
        // actually submitted.
        assertEquals(List.of("1001", "1002"), rows("select fvoucher from t_gl_voucherdiff order by fvoucher"));
    }

    @Test
    void deletingABudgetVoucherDeletesItsDifferenceRecords() {
        // Deleting 1002 removes its difference records and leaves those of 1001.
        assertEquals(List.of(1002L), run("delete", "gl_voucher", 1002L).getSuccessPkIds());

        assertEquals(List.of("1001"), rows("select fvoucher from t_gl_voucherdiff"));
    }
}

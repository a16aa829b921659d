/*
 * Runs submit on vouchers 2101 to 2103 from mullocal.sql. 2102 is refused on its first entry,
 * while 2101 and 2103 pass. 2101's second-local amounts are then read back from the balance log.
 */
package kd.fi.gl.voucher.mc.validator.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

/** A book with a second local currency: submit checks each entry's amount in it (MulLocalAmountValidator). */
class MulLocalAmountValidatorTest extends HostTest {

    @Test
    void refusesSecondLocalAmountsThatDifferFromTheOriginalOnesExceptOnAdjustmentVouchers() {
        script("mullocal.sql");
        OperationResult result = run("submit", "gl_voucher", 2101L, 2102L, 2103L);

        assertEquals(List.of(2101L, 2103L), result.getSuccessPkIds());
        assertEquals(List.of("2102: 第1行分录，科目1002：“本位币2”金额需与“原币”金额一致。"), messages(result));
        // Submitting 2101 writes a second-local debit and credit of 10 each to the balance log.
        assertEquals(List.of("10.0000000000,10.0000000000"),
                rows("select sum(fdebitlocal2), sum(fcreditlocal2) from t_gl_balance_log where fvoucherid = 2101"));
    }
}

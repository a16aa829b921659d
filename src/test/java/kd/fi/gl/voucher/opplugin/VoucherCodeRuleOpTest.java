/*
 * Runs gl_voucher save against the code rule loaded by coderule.sql and reads back the stored bill
 * numbers. The tests expect numbers given in turn within one book and period, a fresh series for
 * each period, a number already held in the group passed over, and a repeated number refused only
 * inside its own group.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class VoucherCodeRuleOpTest extends HostTest {

    @BeforeEach
    void ruleAndVouchers() {
        script("coderule.sql");
    }

    @Test
    void numbersTheVouchersOfOneBookAndPeriodInTurn() {
        assertEquals(3, runNew("save", "gl_voucher", 3001L, 3002L, 3003L).getSuccessPkIds().size());

        assertEquals(List.of("JZ-0001,100.0000000000", "JZ-0002,200.0000000000", "JZ-0003,300.0000000000"),
                rows("select fbillno, fdebitlocamount from t_gl_voucher where fid >= 1000000 order by fbillno"));
    }

    @Test
    void startsASeriesPerPeriodAndPassesOverANumberTheGroupHolds() {
        // Giving 3005 the number JZ-0002 makes that number taken in the group, so the expected
        // series for 202402 goes from JZ-0001 straight to JZ-0003.
        sql("update t_gl_voucher set fbillno = 'JZ-0002' where fid = 3005");

        runNew("save", "gl_voucher", 3001L, 3002L, 3004L);

        assertEquals(List.of("JZ-0001,202402", "JZ-0003,202402", "JZ-0001,202403"),
                rows("select fbillno, fperiodid from t_gl_voucher where fid >= 1000000 order by fperiodid, fbillno"));
    }

    @Test
    void refusesANumberAnotherVoucherOfItsGroupHasButNotOfAnotherPeriod() {
        OperationResult sameGroup = run("save", "gl_voucher", 3005L);
        OperationResult otherPeriod = run("save", "gl_voucher", 3007L);

        // 3005 is refused for a number another voucher of its group holds, while 3007 saves in the
        // same batch-free way.
        assertEquals(List.of("3005: 凭证号“JZ-0009”重复，请修改凭证号后再保存。"), messages(sameGroup));
        assertEquals(List.of(3007L), otherPeriod.getSuccessPkIds());
    }
}

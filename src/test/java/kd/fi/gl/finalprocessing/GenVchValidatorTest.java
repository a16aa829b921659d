/*
 * Tests the checks generatevoucher runs before building vouchers for auto-transfer schemes
 * (gl_autotrans) and profit-and-loss schemes (gl_transplprogram), on the data of finalprocess.sql.
 * Each refusal is read back as a message prefixed with its id.
 */
package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class GenVchValidatorTest extends HostTest {

    @BeforeEach
    void data() {
        script("finalprocess.sql");
    }

    @Test
    void autoTransferCheckPassesAGoodSchemeAndRefusesADisabledOne() {
        // Schemes are checked one by one: 501 passes and is the only success id, while 502 is
        // refused as disabled.
        OperationResult result = run("generatevoucher", "gl_autotrans", 501L, 502L);

        assertEquals(List.of(501L), result.getSuccessPkIds());
        assertEquals(List.of("502: Org one-Main book：生成凭证失败，该方案已被禁用。"), messages(result));
    }

    @Test
    void autoTransferCheckRefusesASchemeWithATemporaryVoucherOfThePeriod() {
        // A voucher in status A of period 202402, tied to scheme 501 through t_gl_voucherrelation,
        // counts as that scheme's temporary voucher and blocks generation.
        sql("insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbooktypeid, fperiodid) values (900, 'AT1', 'A', 1, 1, 202402)",
                "insert into t_gl_voucherrelation (fid, fsrcentity, ftargentity, fperiodid) values (1, 501, 900, 202402)");

        assertEquals(List.of("501: Org one-Main book：该方案已生成暂存凭证，请提交或删除暂存凭证，方可再生成凭证。"),
                messages(run("generatevoucher", "gl_autotrans", 501L)));
    }

    @Test
    void profitAndLossCheckPassesTheCurrentPeriodAndRefusesAClosedDesignatedOne() {
        assertEquals(List.of(601L), run("generatevoucher", "gl_transplprogram", 601L).getSuccessPkIds());

        // The designperiod variable points generation at 202401, which is closed, so the scheme is
        // refused.
        assertEquals(List.of("601: PL Org one-Main book：“2024-01”已结账，请重新指定“期间”。"),
                messages(runWith("designperiod=202401", "generatevoucher", "gl_transplprogram", 601L)));
    }

    @Test
    void profitAndLossCheckRefusesUnpostedVouchersAndABookStillInInitialisation() {
        // A voucher in status C with fispost '0' in the book's period counts as unposted and
        // refuses the scheme.
        sql("insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbooktypeid, fperiodid, fispost) values (900, 'V1', 'C', 1, 1, 202402, '0')");
        assertEquals(List.of("601: Org one 存在未过账凭证。"), messages(run("generatevoucher", "gl_transplprogram", 601L)));

        // Once fisendinit is cleared, only the initialisation refusal is reported, even though the
        // unposted voucher is still there.
        sql("update t_gl_accountbook set fisendinit = '0'");
        assertEquals(List.of("601: Org one-Main book：还没有结束初始化。"), messages(run("generatevoucher", "gl_transplprogram", 601L)));
    }
}

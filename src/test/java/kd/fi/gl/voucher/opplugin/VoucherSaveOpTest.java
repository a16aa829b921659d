/*
 * Exercises gl_voucher save over the vouchers.sql rows: derived header fields, entry sides and
 * rounding, period and date checks, the multi-tenant closed-period messages, and the relation kept
 * to a source bill. Assertions after runNew read only rows with fid of at least 1000000, and its
 * messages carry id 0, while run reports results under the stored voucher ids. The multi-tenant
 * property set by one test is cleared after every test.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class VoucherSaveOpTest extends HostTest {

    @BeforeEach
    void vouchers() {
        script("vouchers.sql");
    }

    @AfterEach
    void parametersOff() {
        // Cleared after every test so the multi-tenant mode switched on in one test cannot carry
        // into the next.
        System.clearProperty("fi.bd.ctsy.enable");
    }

    @Test
    void savesGoodVouchersWithTheirDerivedFieldsAndRefusesEmptyOnes() {
        OperationResult result = runNew("save", "gl_voucher", 1001L, 1002L, 1003L, 1004L);

        // Only two of the four vouchers save; the refusal for a voucher without entries and the
        // one for an entry without account both come under id 0.
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals(List.of("0: 每张凭证至少应该有一条分录。", "0: 第1行分录：科目未填写"), messages(result));
        assertEquals(List.of("V1,1,100.0000000000,100.0000000000,sale,b", "V2,1,250.0000000000,250.0000000000,refund,b"),
                rows("select fbillno, floccurrency, fdebitlocamount, fcreditlocamount, fvdescription, fischeck"
                        + " from t_gl_voucher where fid >= 1000000 order by fbillno"));
        // Each saved voucher's first entry gets side 1 and its second -1, and every entry carries
        // org 1 and period 202402.
        assertEquals(List.of("V1,1,1,1,202402", "V1,2,-1,1,202402", "V2,1,1,1,202402", "V2,2,-1,1,202402"),
                rows("select v.fbillno, e.fseq, e.fentrydc, e.forgid, e.fperiodid from t_gl_voucherentry e"
                        + " join t_gl_voucher v on v.fid = e.fid where v.fid >= 1000000 order by v.fbillno, e.fseq"));
    }

    @Test
    void keepsOneSideOfAnEntryAndTotalsItsAmountsRoundedToTheCurrency() {
        // Entry 1 gets both a debit of 100.004 and a credit of 7, entry 2 a credit of 100.006.
        sql("update t_gl_voucherentry set flocaldebit = 100.004, foriginaldebit = 100.004, flocalcredit = 7, foriginalcredit = 7 where fentryid = 1",
                "update t_gl_voucherentry set flocalcredit = 100.006, foriginalcredit = 100.006 where fentryid = 2");

        assertEquals(1, runNew("save", "gl_voucher", 1001L).getSuccessPkIds().size());

        // Header totals use the rounded original amounts: 100.004 gives 100.00 and 100.006 gives
        // 100.01.
        assertEquals(List.of("100.0000000000,100.0100000000"), rows("select fdebitlocamount, fcreditlocamount from t_gl_voucher where fid >= 1000000"));
        // Entry 1 keeps only its debit side, the credit of 7 set to zero; local amounts keep
        // 100.004 and 100.006 while original amounts are rounded to two places, with rate 1.
        assertEquals(List.of("1,100.0040000000,0.0000000000,100.0000000000,0.0000000000,1.0000000000",
                "-1,0.0000000000,100.0060000000,0.0000000000,100.0100000000,1.0000000000"),
                rows("select fentrydc, flocaldebit, flocalcredit, foriginaldebit, foriginalcredit, flocalexchangerate"
                        + " from t_gl_voucherentry where fid >= 1000000 order by fseq"));
    }

    @Test
    void refusesAClosedPeriodUnlessReopenedAndABookedDateOutsideThePeriod() {
        OperationResult result = run("save", "gl_voucher", 1005L, 1006L);

        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(List.of("1005: 凭证所属期间已结账，请先反结账后再操作凭证。", "1006: 记账日期与期间不符。"), messages(result));

        // Recording 202401 as reopened for org 1 and book type 1 is enough for 1005 to save; 1006
        // is not retried.
        sql("insert into t_gl_openedperiod (fid, forgid, fbooktypeid, fperiodid) values (1, 1, 1, 202401)");
        assertEquals(List.of(1005L), run("save", "gl_voucher", 1005L).getSuccessPkIds());
    }

    @Test
    void multiTenantModeRefusesEveryVoucherOfAClosedPeriodAsClosedOnTheTenant() {
        // Moves 1002 into 202401 so both vouchers fall in the closed period.
        sql("update t_gl_voucher set fperiodid = 202401, fbookeddate = '2024-01-11', fbizdate = '2024-01-11' where fid = 1002");
        System.setProperty("fi.bd.ctsy.enable", "true");

        String closed = "租户（名称：host）下的组织“Org one”、账簿“Main book”在“2024-01”已结账。为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。";
        // Each voucher fails two checks: the tenant-level closure messages for 1005 and 1002 come
        // first, then the ordinary closed-period messages for 1002 and 1005.
        assertEquals(List.of("1005: " + closed, "1002: " + closed, "1002: 凭证所属期间已结账，请先反结账后再操作凭证。",
                "1005: 凭证所属期间已结账，请先反结账后再操作凭证。"), messages(run("save", "gl_voucher", 1005L, 1002L)));
    }

    @Test
    void refusesANegativePriceAndABusinessDateAfterTheBookedDate() {
        sql("update t_gl_voucherentry set fprice = -1 where fentryid = 1",
                "update t_gl_voucher set fbizdate = '2024-02-20' where fid = 1002");

        OperationResult result = runNew("save", "gl_voucher", 1001L, 1002L);

        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(List.of("0: 第1行分录，科目1002：单价不能为负数。", "0: 业务日期2024-02-20晚于记账日期2024-02-11。"), messages(result));
    }

    @Test
    void aVoucherSavedAgainWithItsSourceBillClearedLosesItsRelationToTheBill() {
        // Linking 1001 to source bill 55 of type ar_finarbill; the first save is expected to write
        // one row for it into t_gl_isomerismrelation.
        sql("update t_gl_voucher set fsourcebill = 55, fsourcebilltypeid = 'ar_finarbill' where fid = 1001");
        run("save", "gl_voucher", 1001L);
        assertEquals(List.of("1001,ar_finarbill,55"), rows("select fvoucherid, fsrcbilltype, fsrcbillid from t_gl_isomerismrelation"));

        // 1001 is saved again with its sourcebill field set to 0; the save still succeeds.
        assertEquals(List.of(1001L), runEdited("sourcebill", 0L, "", "save", "gl_voucher", 1001L).getSuccessPkIds());

        // With the source bill cleared, the relation row written by the first save must be gone.
        assertEquals(List.of(), rows("select fvoucherid from t_gl_isomerismrelation"));
    }
}

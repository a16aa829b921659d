/*
 * Runs gl_voucher submit over vouchers.sql and submit-rules.sql and checks which vouchers pass and
 * the messages of the rest: balance, accounts, period and date, reversal source, voucher type
 * controls, cash-flow items, and the deficit checks on cash and payable accounts. The deficit
 * tests set their parameter inside try and clear it in finally, so a failed assertion cannot leave
 * it on for later tests.
 */
package kd.fi.gl.voucher.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

/** The submit pipeline (VoucherSubmitValidator and its steps) and the deficit check, run through gl_voucher submit. */
class VoucherSubmitValidatorTest extends HostTest {

    @BeforeEach
    void vouchers() {
        script("vouchers.sql");
        script("submit-rules.sql");
    }

    @Test
    void submitsABalancedVoucherWithItsTotalsAndRefusesUnbalancedOrAccountlessOnes() {
        OperationResult result = run("submit", "gl_voucher", 2001L, 2002L, 2003L, 2004L);

        // Only 2001 passes; each of the others is refused with its own reason while the batch goes
        // on.
        assertEquals(List.of(2001L), result.getSuccessPkIds());
        assertEquals(List.of("2002: 借贷不平衡：借方本位币合计100.00，贷方本位币合计90.00。", "2003: 第1行分录：科目未填写",
                "2004: 第1行分录，科目1100：非明细级科目，不允许提交。"), messages(result));
        // 2001 ends in B with both totals 100, description sale, and main and supplementary status
        // 1 and 0.
        assertEquals(List.of("B,100.0000000000,100.0000000000,sale,1,0"),
                rows("select fbillstatus, fdebitlocamount, fcreditlocamount, fvdescription, fmainstatus, fsuppstatus from t_gl_voucher where fid = 2001"));
    }

    @Test
    void refusesAClosedPeriodABookedDateOutsideThePeriodAndAReversalOfAMissingVoucher() {
        // 2011 is refused because the original voucher it reverses is not found.
        assertEquals(List.of("1005: 凭证所属期间已结账，请先反结账后再操作凭证。", "1006: 记账日期与期间不符。", "2011: 冲销的原凭证不存在。"),
                messages(run("submit", "gl_voucher", 1005L, 1006L, 2011L)));
    }

    @Test
    void appliesTheVoucherTypesControls() {
        // 2005 breaks the voucher type's rule against several debits and several credits, 2006 its
        // required debit account.
        assertEquals(List.of("2005: 当前凭证类型不支持生成多借多贷的凭证。", "2006: 科目不满足凭证类型借方必有项。"),
                messages(run("submit", "gl_voucher", 2005L, 2006L)));
    }

    @Test
    void refusesACashFlowAmountWithoutItemAndAnItemWithoutCashAccount() {
        // 2007 has a cash-flow amount without a main item; 2008 has an item but no cash account in
        // the voucher.
        assertEquals(List.of("2007: 第1行分录，科目1002：未录入主表项目，但对应金额不为0。", "2008: 不存在现金科目，但主表项目录入有值。"),
                messages(run("submit", "gl_voucher", 2007L, 2008L)));
    }

    @Test
    void refusesDrivingACashAccountBelowZeroWhenDeficitIsChecked() {
        System.setProperty("fi.gl.param.checkdeficit", "true");
        try {
            OperationResult result = run("submit", "gl_voucher", 2009L);
            // With no balance row, 2009's second entry would drive account 1002 below zero.
            assertEquals(List.of("2009: 第2行分录，科目1002：现金类科目对应核算维度余额小于0。"), messages(result));

            // An end amount of 800 for account 1002 covers 2009, so the same submit then passes.
            sql("insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fassgrpid, fendfor)"
                    + " values (1, 1, 1, 202401, 999999999999, 1002, 1, 1, 0, 800)");
            assertEquals(List.of(2009L), run("submit", "gl_voucher", 2009L).getSuccessPkIds());
        } finally {
            System.clearProperty("fi.gl.param.checkdeficit");
        }
    }

    @Test
    void warnsOrRefusesADebitedPayableAsTheCurrentDeficitParameterSays() {
        System.setProperty("fi.gl.param.currentdeficit", "1");
        try {
            OperationResult warned = run("submit", "gl_voucher", 2010L);
            // Value 1 only warns: the message comes with code S10 and 2010 still counts as a
            // success.
            assertEquals(List.of("2010: S10: 提交成功，但第1行分录，科目2202：往来类科目对应核算维度余额小于0。。"), messages(warned));
            assertEquals(List.of(2010L), warned.getSuccessPkIds());
            assertEquals(List.of("B"), rows("select fbillstatus from t_gl_voucher where fid = 2010"));

            // Value 2 refuses; 2010 is reset to A first because value 1 already submitted it.
            System.setProperty("fi.gl.param.currentdeficit", "2");
            sql("update t_gl_voucher set fbillstatus = 'A' where fid = 2010");
            assertEquals(List.of("2010: 第1行分录，科目2202：往来类科目对应核算维度余额 < 0。"), messages(run("submit", "gl_voucher", 2010L)));
        } finally {
            System.clearProperty("fi.gl.param.currentdeficit");
        }
    }

    @Test
    void judgesEachVoucherOfABatchAgainstAllTheEarlierOnesThatPassed() {
        System.setProperty("fi.gl.param.checkdeficit", "true");
        try {
            // An end amount of 1200 covers 2009 and 2012 together but not 2013 on top, since each
            // voucher is judged against the balance left by the earlier ones that passed.
            sql("insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fassgrpid, fendfor)"
                    + " values (1, 1, 1, 202401, 999999999999, 1002, 1, 1, 0, 1200)");

            OperationResult result = run("submit", "gl_voucher", 2009L, 2012L, 2013L);

            assertEquals(List.of(2009L, 2012L), result.getSuccessPkIds());
            assertEquals(List.of("2013: 第2行分录，科目1002：现金类科目对应核算维度余额小于0。"), messages(result));
        } finally {
            System.clearProperty("fi.gl.param.checkdeficit");
        }
    }
}

/*
 * Tests the save checks on amortisation, exchange-rate adjustment and auto-transfer schemes, using
 * the data of finalprocess.sql. Refusals are read back as messages prefixed with their ids.
 */
package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class SchemeSaveValidatorTest extends HostTest {

    @BeforeEach
    void data() {
        script("finalprocess.sql");
    }

    @Test
    void amortisationSchemeWithRatiosPast100IsRefused() {
        assertEquals(List.of("801: 摊销期间比例不得超过100%。"), messages(run("save", "gl_voucheramortacheme", 801L)));

        // Moving every policy row to 202401 makes the periods repeat. Then only the
        // duplicate-period message is reported, not the ratio one.
        sql("update t_gl_amortpolicy set fperiodid = 202401");
        assertEquals(List.of("801: 摊销期间不能重复"), messages(run("save", "gl_voucheramortacheme", 801L)));
    }

    @Test
    void adjustmentSchemeWithOriginEqualToTargetCurrencyIsRefused() {
        assertEquals(List.of("701: 存在“原币”币别与“目标币”币别相同的组合，方案无法保存。"),
                messages(run("save", "gl_adjustexchangerate", 701L)));

        // A multi-currency setting of 'Other' adds a second refusal, listed before the
        // same-currency one.
        sql("update t_gl_adjustexchangerate set fmulcuradjust = 'Other'");
        assertEquals(List.of("701: “多本位币参与调汇”选项存在“未启用”的本位币类型，方案无法保存。",
                "701: 存在“原币”币别与“目标币”币别相同的组合，方案无法保存。"), messages(run("save", "gl_adjustexchangerate", 701L)));
    }

    @Test
    void autoTransferSchemeSavesAndOneWithASingleEntryIsRefused() {
        // Scheme 501 saves, while 503 is refused for having a single entry.
        OperationResult result = run("save", "gl_autotrans", 501L, 503L);

        assertEquals(List.of(501L), result.getSuccessPkIds());
        assertEquals(List.of("503: 分录至少需要两条。"), messages(result));
    }

    @Test
    void autoTransferSchemeOverOneHundredPercentIsRefused() {
        // A ratio of 120% on entry 2 is over the limit.
        sql("update t_gl_autotransentry set fpercent = '120%' where fentryid = 2");

        assertEquals(List.of("501: 转账比例不能超过100%，请重新输入。"), messages(run("save", "gl_autotrans", 501L)));
    }

    @Test
    void aRefusedAutoTransferSchemeLeavesTheNextCheckedAndANegativeRatioIsRefused() {
        sql("update t_gl_autotransentry set fpercent = '-20' where fentryid = 2");
        // Refusing 503 first does not stop 501 from being checked. With entry 2 at −20 both
        // schemes are refused, and the messages follow the order of the ids.
        OperationResult result = run("save", "gl_autotrans", 503L, 501L);

        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(List.of("503: 分录至少需要两条。", "501: 比例不能为负数。"), messages(result));
    }

    @Test
    void profitTransferSchemeTakesEquityAccountsThatAreNoExchangeAdjustmentAccounts() {
        // Transfer type 2 is the profit transfer, and account 4103 gets an account type whose
        // faccounttype is '2', so the save passes.
        sql("update t_gl_autotrans set ftransfertype = '2'", "insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (2, 'EQ', 'Equity', '2')",
                "update t_bd_account set faccounttypeid = 2 where fid = 4103");
        assertEquals(List.of(501L), run("save", "gl_autotrans", 501L).getSuccessPkIds());

        // Marking 4103 as an exchange-adjustment account makes the same scheme fail.
        sql("update t_bd_account set fischangecurrency = '1' where fid = 4103");
        assertEquals(List.of("501: 转账类型为“结转损益”时，科目只能设置为“损益类”或者“权益类”且未勾选“期末调汇类”的科目。"),
                messages(run("save", "gl_autotrans", 501L)));
    }
}

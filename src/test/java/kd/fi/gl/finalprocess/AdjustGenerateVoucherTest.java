/*
 * Tests the voucher that adjustment scheme 702 builds through the generatevoucher operation of
 * gl_adjustexchangerate, on the data of finalprocess.sql. Each case checks the debit and credit
 * entries written to t_gl_voucherentry. The first case also checks the rows written back to
 * t_gl_adjustratelog. The other cases change the loss account, the balances, the rate source or
 * the rates, and check the entries or the refusal messages that result.
 */
package kd.fi.gl.finalprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.gl.HostTest;

class AdjustGenerateVoucherTest extends HostTest {
    /**
     * Lists each entry as source type, account, currency, local debit and local credit, ordered by
     * voucher and then entry sequence, so each expected list also pins which voucher an entry
     * falls in.
     */
    private static final String ENTRIES = "select v.fsourcetype, e.faccountid, e.fcurrencyid, e.flocaldebit, e.flocalcredit"
            + " from t_gl_voucher v join t_gl_voucherentry e on e.fid = v.fid order by v.fid, e.fseq";

    @BeforeEach
    void data() {
        script("finalprocess.sql");
    }

    @Test
    void generatesTheProfitAndLossEntriesFromTheRatesAndWritesTheLogBack() {
        // An empty message list means the scheme passed every check before its entries are
        // compared.
        assertEquals(List.of(), messages(run("generatevoucher", "gl_adjustexchangerate", 702L)));

        // Gains and losses share 6603 here: the 100 debit on 1002 and the 50 credit on 2202 net to
        // a 50 credit on 6603, which balances the entries.
        assertEquals(List.of("2,1002,2,100.0000000000,0.0000000000", "2,2202,2,0.0000000000,50.0000000000",
                "2,6603,2,0.0000000000,50.0000000000"), rows(ENTRIES));
        // The log keeps the end foreign and end local amount of each adjusted account. The join to
        // t_gl_voucher counts only rows tied to a generated voucher.
        assertEquals(List.of("1002,1000.0000000000,7100.0000000000", "2202,500.0000000000,3550.0000000000"),
                rows("select l.faccountid, l.fendfor, l.fendlocal from t_gl_adjustratelog l join t_gl_voucher v on v.fid = l.fvoucherid"
                        + " order by l.faccountid"));
    }

    @Test
    void aSeparateLossAccountGetsALossVoucherOfItsOwn() {
        // With a separate loss account 6711, the 1002 gain goes to 6603 and the 2202 loss is
        // debited to 6711.
        sql("update t_gl_adjustexchangerate set flossaccountid = 6711 where fid = 702");

        run("generatevoucher", "gl_adjustexchangerate", 702L);

        assertEquals(List.of("2,1002,2,100.0000000000,0.0000000000", "2,6603,2,0.0000000000,100.0000000000",
                "2,2202,2,0.0000000000,50.0000000000", "2,6711,2,50.0000000000,0.0000000000"), rows(ENTRIES));
        // Grouping entries by voucher id shows two vouchers: one pairs 1002 with 6603, and the
        // other pairs 2202 with 6711.
        assertEquals(List.of("1002,6603", "2202,6711"),
                rows("select min(faccountid), max(faccountid) from t_gl_voucherentry group by fid order by 1"));
    }

    @Test
    void aResidueMovedOntoANegativeEntryKeepsItsSign() {
        // Bank USD nets to nothing over two assist groups; the second row's loss is the largest entry.
        sql("insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, fassgrpid, fcurrencyid, fendfor, fendlocal)"
                + " values (5, 1, 1, 202402, 999999999999, 1002, 5, 2, -1000, -7000)");

        assertEquals(List.of(), messages(run("generatevoucher", "gl_adjustexchangerate", 702L)));

        // The second 1002 row is a debit of −100, not a credit of 100. Debits of 100 − 100 + 50
        // still match the 50 credit on 2202.
        assertEquals(List.of("2,1002,2,100.0000000000,0.0000000000", "2,1002,2,-100.0000000000,0.0000000000",
                "2,2202,2,0.0000000000,50.0000000000", "2,6603,2,50.0000000000,0.0000000000"),
                rows(ENTRIES));
    }

    @Test
    void specifiedRatesOfTheSchemeReplaceTheRateTable() {
        // Style 2 makes the scheme read its own rate row of 7.3 instead of the rate table.
        sql("update t_gl_adjustexchangerate set fadjuststyle = '2' where fid = 702",
                "insert into t_gl_adjustexchangerateloc (fentryid, fid, fseq, floccurrencyid, ftarcurid, frate) values (2, 702, 1, 2, 0, 7.3)");

        run("generatevoucher", "gl_adjustexchangerate", 702L);

        // At 7.3 the 1002 entry is 1000 × 7.3 − 7100 = 200, twice the 100 the rate table gave, and
        // the other amounts double with it.
        assertEquals(List.of("2,1002,2,200.0000000000,0.0000000000", "2,2202,2,0.0000000000,100.0000000000",
                "2,6603,2,0.0000000000,100.0000000000"), rows(ENTRIES));
    }

    @Test
    void unchangedRatesOrNoBalanceGiveNoVoucher() {
        sql("update t_bd_exrate set fexcval = 7.1 where fid = 2", "update t_gl_balance set fendlocal = -3550 where fid = 2");
        assertEquals(List.of("702: ADJ：当前核算组织期末调汇类科目汇率未发生变化，不需要期末调汇。"),
                messages(run("generatevoucher", "gl_adjustexchangerate", 702L)));

        sql("delete from t_gl_balance");
        assertEquals(List.of("702: ADJ：当前方案期末调汇类科目余额为零，无需进行期末调汇。"),
                messages(run("generatevoucher", "gl_adjustexchangerate", 702L)));
        // With no balances the scheme is refused as having zero balances, and neither run writes a
        // voucher.
        assertEquals(List.of("0"), rows("select count(*) from t_gl_voucher"));
    }
}

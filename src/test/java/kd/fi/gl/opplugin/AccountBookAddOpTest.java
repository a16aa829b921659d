/*
 * Tests saving account books on the data of accountbooks.sql. The cases cover new books built from
 * a record that lists several orgs, the duplicate and missing-field refusals, and the clean-up
 * that follows when a stored book's start period or cash-flow init period changes.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.HostTest;

class AccountBookAddOpTest extends HostTest {

    @BeforeEach
    void books() {
        script("accountbooks.sql");
    }

    @Test
    void savesOneBookPerChosenOrgAndPutsItsLocalCurrencyInUse() {
        // Saving new from record 11 gives one book per listed org, with ids 1000000 and 1000001.
        OperationResult result = runNew("save", "gl_accountbook", 11L);

        assertEquals(List.of(1000000L, 1000001L), result.getSuccessPkIds());
        // The columns are id, number, org, business-unit flag, start period, current period,
        // master id and org-row count. The org-2 book is a business unit and gets 202401. The
        // org-4 book is not and gets 0 for both periods. Each book is its own master and has two
        // org rows.
        assertEquals(List.of("1000000,ORG2-SUB,2,1,202401,202401,1000000,2", "1000001,GRP-SUB,4,0,0,0,1000001,2"),
                rows("select b.fid, b.fnumber, b.forgid, b.fisbizunit, b.fstartperiodid, b.fcurperiodid, b.fmasterid,"
                        + " (select count(*) from t_gl_accountbook_org o where o.fid = b.fid) from t_gl_accountbook b"
                        + " where b.fid >= 1000000 order by b.fid"));
        // The save also sets fenable to 1 on the local-currency config row.
        assertEquals(List.of("1"), rows("select fenable from t_bd_localcurrencyconfig"));
    }

    @Test
    void aBookForOneOrgSavedBesideABookForSeveralOrgsIsSavedToo() {
        OperationResult result = runNew("save", "gl_accountbook", 11L, 13L);

        // Record 13 adds a third book, B13 for org 3, after the two books from record 11.
        assertEquals(3, result.getSuccessPkIds().size());
        assertEquals(List.of("ORG2-SUB,2", "GRP-SUB,4", "B13,3"),
                rows("select fnumber, forgid from t_gl_accountbook where fbooktypeid = 2 order by fid"));
    }

    @Test
    void aStoredBookMadeForSeveralOrgsIsCheckedForItsOwnOrgOnly() {
        runNew("save", "gl_accountbook", 11L);

        // Editing the start period of a book made for several orgs still saves, because the
        // duplicate check looks at the book's own org only.
        assertEquals(List.of(1000000L), runEdited("startperiod_id", 202402L, "", "save", "gl_accountbook", 1000000L).getSuccessPkIds());
        assertEquals(List.of("202402"), rows("select fstartperiodid from t_gl_accountbook where fid = 1000000"));
    }

    @Test
    void refusesASecondBookOfTheSameTypeForAnOrgAndABookWithoutAccountingSystem() {
        // Adding org 3 to record 11 makes it clash with org 3's existing SUB book. Clearing the
        // accounting system of record 13 sets up the second refusal.
        sql("insert into t_gl_accountbook_org (fpkid, fid, fbasedataid) values (3, 11, 3)",
                "update t_gl_accountbook set faccountingsysid = 0 where fid = 13");

        // The unsaved new book is reported under id 0.
        assertEquals(List.of("0: 组织“ORG3”已有账簿类型“SUB”的会计账簿。"), messages(runNew("save", "gl_accountbook", 11L)));
        assertEquals(List.of("13: 请填写账簿类型和核算体系。"), messages(run("save", "gl_accountbook", 13L)));
    }

    @Test
    void changingTheStartPeriodClearsBalancesAndCashFlowOfABookWithoutVouchers() {
        // Book 1 has no vouchers, so moving its start period to 202402 deletes every balance row
        // and every cash-flow row.
        assertEquals(List.of(1L), runEdited("startperiod_id", 202402L, "", "save", "gl_accountbook", 1L).getSuccessPkIds());

        assertEquals(List.of("202402,0,0"), rows("select fstartperiodid, (select count(*) from t_gl_balance),"
                + " (select count(*) from t_gl_cashflow) from t_gl_accountbook where fid = 1"));

        sql("insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid) values (2, 1, 1, 202402)",
                "insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid) values (1, 'V1', 1, 1, 202402)");
        // Once a voucher exists for the book, changing the start period again leaves the new
        // balance row in place.
        runEdited("startperiod_id", 202401L, "", "save", "gl_accountbook", 1L);

        assertEquals(List.of("1"), rows("select count(*) from t_gl_balance"));
    }

    @Test
    void changingTheCashInitPeriodRebuildsCashFlowFromTheLogs() {
        // Init row 1 is marked tab-deleted, and the summary holds 10 for 202401. The 202402 logs
        // carry 30 and 12 on item 7 and 5 on item 8, and only the item 8 log is already
        // calculated.
        sql("insert into t_gl_initcashflow (fid, forgid, fbooktypeid, ftabdelete) values (1, 1, 1, '1'), (2, 1, 1, '0')",
                "insert into t_gl_cashflowsum (fid, forgid, fbooktypeid, fperiodid, famount) values (1, 1, 1, 202401, 10)",
                "insert into t_gl_cashflow_log (fid, forgid, fbooktypeid, fperiodid, fcfitemid, fcurrencyid, famount, fcalculated) values"
                        + " (1, 1, 1, 202402, 7, 1, 30, '0'), (2, 1, 1, 202402, 7, 1, 12, '0'), (3, 1, 1, 202402, 8, 1, 5, '1')");

        runEdited("cashinitperiod_id", 202402L, "", "save", "gl_accountbook", 1L);

        // The tab-deleted init row is removed, and every log ends up marked calculated.
        assertEquals(List.of("2"), rows("select fid from t_gl_initcashflow"));
        assertEquals(List.of("0"), rows("select count(*) from t_gl_cashflow_log where fcalculated = '0'"));
        // Item 7 sums its two logs, 30 + 12 = 42, and item 8 takes its 5.
        assertEquals(List.of("202402,7,42.0000000000", "202402,8,5.0000000000"),
                rows("select fperiodid, fcfitemid, famount from t_gl_cashflow order by fcfitemid"));
        // The summary is rebuilt to the same rows, and the old 202401 row no longer appears.
        assertEquals(List.of("202402,7,42.0000000000", "202402,8,5.0000000000"),
                rows("select fperiodid, fcfitemid, famount from t_gl_cashflowsum order by fcfitemid"));
    }
}

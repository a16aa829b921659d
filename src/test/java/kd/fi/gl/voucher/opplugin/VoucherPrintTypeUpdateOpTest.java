/*
 * Checks that save recomputes each voucher's print type from its entries. The test gives some
 * entries a foreign currency or a quantity with a unit, presets type '3' on 1004 and 1005, and
 * expects save to overwrite it.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.gl.HostTest;

class VoucherPrintTypeUpdateOpTest extends HostTest {

    @Test
    void saveMarksForeignCurrencyAndQuantityAndResetsOthers() {
        script("vouchers.sql");
        sql("insert into t_bd_measureunits (fid, fnumber) values (1, 'PCS')",
                "update t_bd_account set fisqty = '1' where fid = 6001",
                "update t_gl_voucherentry set fcurrencyid = 2 where fentryid in (1, 9)",
                "update t_gl_voucherentry set fquantity = 2, fmeasureunitid = 1 where fentryid in (2, 3)",
                "update t_gl_voucher set fprinttype = '3', fperiodid = 202402, fbookeddate = '2024-02-14' where fid in (1004, 1005)");

        assertEquals(List.of(1001L, 1002L, 1004L, 1005L), run("save", "gl_voucher", 1001L, 1002L, 1004L, 1005L).getSuccessPkIds());

        // Expected after save: 1001 gets '3', 1002 gets '2', and 1004 and 1005 lose their preset
        // '3' and end at '0'.
        assertEquals(List.of("1001,3", "1002,2", "1004,0", "1005,0"),
                rows("select fid, fprinttype from t_gl_voucher where fid in (1001, 1002, 1004, 1005) order by fid"));
    }
}

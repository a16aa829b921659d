package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.gl.HostTest;

class VoucherPrintTypeUpdateOpTest extends HostTest {

    @Test
    void saveMarksForeignCurrencyAndQuantityAndResetsOthers() {
        sql("insert into t_bd_currency (fid, fnumber) values (1, 'CNY'), (2, 'USD')",
                "insert into t_gl_voucher (fid, fbillno, floccurrency, fprinttype) values"
                        + " (11, 'V1', 1, '0'), (12, 'V2', 1, '0'), (13, 'V3', 1, '0'), (14, 'V4', 1, '3')",
                "insert into t_gl_voucherentry (fentryid, fid, fseq, fcurrencyid, fquantity) values"
                        + " (1, 11, 1, 2, 0), (2, 11, 2, 1, 4), (3, 12, 1, 2, 0), (4, 13, 1, 1, 2.5), (5, 14, 1, 1, 0)");

        assertEquals(List.of(11L, 12L, 13L, 14L), run("save", "gl_voucher", 11L, 12L, 13L, 14L).getSuccessPkIds());

        assertEquals(List.of("11,3", "12,1", "13,2", "14,0"), rows("select fid, fprinttype from t_gl_voucher order by fid"));
    }
}

package kd.fi.gl.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.gl.HostTest;

class InitBalanceSetAcctForBotpPluginTest extends HostTest {

    @Test
    void convertingByTheRuleSetsEachTargetsAccountFromTheConvertedData() {
        script("initbalances.sql");

        assertEquals(List.of(107L, 108L), run("pushtosubtenant", "gl_initbalance", 107L, 108L).getSuccessPkIds());

        assertEquals(List.of("2,1002,1,300,0", "2,6001,1,0,300"), rows("select forgid, faccountid, fcurrencyid,"
                + " cast(fbegindebitlocal as int), cast(fbegincreditlocal as int) from t_gl_initbalance where fid >= 1000000 order by fid"));
    }
}

/*
 * The balance extension point: tells balance extensions which balance rows of a book changed (those
 * modified since a time, in t_gl_balance or t_gl_cashflow) or were removed. No extension is
 * installed here, so the notice goes to the log.
 */
package kd.fi.gl.balcal;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

public final class BalExtendTrigger {
    private static final Log LOG = LogFactory.getLog(BalExtendTrigger.class);

    private BalExtendTrigger() {
    }

    public static void updateBal(long orgId, long bookTypeId, Date since, boolean isAcctBal) {
        String table = isAcctBal ? "t_gl_balance" : "t_gl_cashflow";
        try (DataSet ds = DB.queryDataSet(BalExtendTrigger.class.getName(), DBRoute.of("gl"), "select count(*) from " + table
                + " where forgid=? and fbooktypeid=? and fmodifytime>=?", new Object[] {orgId, bookTypeId, since})) {
            LOG.info("balance extension: " + ds.next().getLong(0) + " rows of " + table + " changed");
        }
    }

    public static void delBal(long orgId, long bookTypeId, List<BalKey> keys, boolean isAcctBal) {
        LOG.info("balance extension: " + keys.size() + " balance rows removed");
    }
}

/* The log of removed balance rows: the cash-flow balance rows that ending cash-flow initialisation removed, written to the log. */
package kd.fi.gl.business.dao.balance;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

public final class BalanceDelLogDao {
    private static final Log LOG = LogFactory.getLog(BalanceDelLogDao.class);

    private BalanceDelLogDao() {
    }

    public static void saveCfitemLog(long orgId, long bookTypeId, List<BalKey> keys) {
        LOG.info("removed cash-flow balances of org " + orgId + ", book type " + bookTypeId + ": " + keys);
    }
}

/* Writes the rows of a book's balance table, the columns given, to the log before they are deleted. */
package kd.fi.gl.business.service.log;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

abstract class BalanceDelLogService {
    private static final Log LOG = LogFactory.getLog(BalanceDelLogService.class);

    protected void saveDeleteLog(String table, String columns, long orgId, long bookTypeId) {
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of("gl"), "select " + columns + " from " + table
                + " where forgid = ? and fbooktypeid = ?", new Object[] {orgId, bookTypeId})) {
            for (Row row : ds) {
                LOG.info("delete " + table + " of org " + orgId + ", book type " + bookTypeId + ": " + row);
            }
        }
    }
}

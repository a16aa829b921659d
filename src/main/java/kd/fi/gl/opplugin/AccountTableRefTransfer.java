/*
 * Loads, for one organization and book type, a map from each book version's enable period to its
 * old and current account table ids, then runs account-balance transfers for those periods. The
 * constructor fills the map once. tryTransBal consumes one period's entry and transfers it in its
 * own new transaction. transAll transfers every entry still in the map inside one shared new
 * transaction, so a period already handled by tryTransBal is not transferred again.
 */
package kd.fi.gl.opplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.dao.PeriodDao;
import kd.fi.bd.business.vo.PeriodVO;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/**
 * <p>
 * 按账簿版本记录各启用期间对应的历史科目表与科目表，并据此转换余额。
 * <p>
 */
public class AccountTableRefTransfer {

    private final long orgId;
    private final long bookTypeId;
    /**
     * The key is the enable period id; item1 is oldaccttab and item2 is accounttable.
     * LinkedHashMap keeps the enableperiod sort order from the query, and a repeated period keeps
     * only the last row read.
     */
    private final Map<Long, Tuple<Long, Long>> period2tableRef = new LinkedHashMap<>(2);

    public AccountTableRefTransfer(long orgId, long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        init(orgId, bookTypeId);
    }

    void init(long orgId, long bookTypeId) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "_init", "gl_book_version", "enableperiod,oldaccttab,accounttable",
                new QFilter("org", "=", orgId).and("booktype", "=", bookTypeId).toArray(), "enableperiod", -1)) {
            for (Row row : dataSet) {
                period2tableRef.put(row.getLong(0), new Tuple<>(row.getLong(1), row.getLong(2)));
            }
        }
    }

    /**
     * 该期间没有记录的科目表对应关系时，不做余额转换。
     */
    public void tryTransBal(long periodId) {
        // Removing rather than reading means the entry is gone even if the transfer below throws,
        // so calling this method again for the same period does nothing.
        Tuple<Long, Long> t2 = period2tableRef.remove(periodId);
        if (t2 == null) {
            return;
        }
        PeriodVO period = PeriodDao.loadSingle(periodId);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BalanceTransferUtils.transBalWithoutBalLock(orgId, bookTypeId, period.getEndDate(), periodId, getAcctTableRef(t2.item1, t2.item2),
                        BalTransferType.ACCOUNTBALANCE);
            } catch (Throwable e) {
                // Marks the new transaction for rollback so partial balance writes are undone,
                // then rethrows to the caller.
                tx.markRollback();
                throw e;
            }
        }
    }

    public void transAll() {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (Map.Entry<Long, Tuple<Long, Long>> tableRef : period2tableRef.entrySet()) {
                    PeriodVO period = PeriodDao.loadSingle(tableRef.getKey());
                    BalanceTransferUtils.transBalWithoutBalLock(orgId, bookTypeId, period.getEndDate(), period.getId(),
                            getAcctTableRef(tableRef.getValue().item1, tableRef.getValue().item2), BalTransferType.ACCOUNTBALANCE);
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    AccountTableRef getAcctTableRef(long oldTableId, long accountTableId) {
        return AccountRefUtils.getMasterAccountTableRef(orgId, oldTableId, accountTableId);
    }
}

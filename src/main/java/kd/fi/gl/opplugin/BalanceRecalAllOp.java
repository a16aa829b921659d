/*
 * Rebuilds stored account balances and/or cash flow balances for account books from their logs.
 * The work runs in beginOperationTransaction, either for every book or for the books of a
 * comma-separated list of organizations, and the option variable "type" chooses the kind. For each
 * book, the work runs under a per-organization and book-type lock. Pending log rows are marked as
 * calculated and the balance rows are deleted. The start period is recalculated and the close-init
 * steps are reapplied, followed by each later period up to the last voucher period. Books skipped
 * for a missing cash init period are reported as a failed result in onReturnOperation.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.AcctBalanceCalculator;
import kd.fi.gl.balcal.BalanceCalcContext;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.log.AcctBalanceDelLogServiceImpl;
import kd.fi.gl.business.service.log.CfBalanceDelLogServiceImpl;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.balance.IBalanceVoucherService;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.BalanceCheckHelper;

public class BalanceRecalAllOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog("BalanceRecalAllOp");
    /**
     * Filled only by recalCfBal; a non-empty list turns the operation result into a failure with
     * the messages joined by ";".
     */
    private final List<String> failedMessages = new ArrayList<>(2);
    /**
     * Read from the bill parameter at the start of each run; when true, a delete log of the
     * existing balances is saved before they are removed.
     */
    private boolean recomputeDelLog = false;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        recomputeDelLog = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.recompute.delete.log", false);

        // The full run needs both the parameter switch and the "recalall" option variable. Type
        // "1" rebuilds account balances, "2" rebuilds cash flow, "3" rebuilds both, and any other
        // value does nothing.
        if(BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.recal.all", false)
        && this.getOption().containsVariable("recalall")) {
            DynamicObjectCollection allBooks = BalanceCheckHelper.getAllBooks(null);
            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(allBooks.stream().map(x -> x.getLong("id")).toArray(Long[]::new), "gl_accountbook");
            // The counter exists only for the debug progress log, e.g. with 5 books it logs
            // indexes 0 through 4.
            int i = 0;
            int size = books.size();
            String type = this.getOption().getVariableValue("type");
            switch(type) {
                case "1":
                    for(DynamicObject book : books.values()) {
                        this.recalAcctBal(book);
                        if(DebugTrace.enable()) {
                            logger.info(String.format("recal finish. total:%s,index:%s", size, i));
                        }
                        i++;
                    }
                    break;
                case "2":
                    for(DynamicObject book : books.values()) {
                        this.recalCfBal(book);
                        if(DebugTrace.enable()) {
                            logger.info(String.format("recal finish. total:%s,index:%s", size, i));
                        }
                        i++;
                    }
                    break;
                case "3":
                    for(DynamicObject book : books.values()) {
                        this.recalAcctBal(book);
                        this.recalCfBal(book);
                        if(DebugTrace.enable()) {
                            logger.info(String.format("recal finish. total:%s,index:%s", size, i));
                        }
                        i++;
                    }
                    break;
            }
        } else {
            String type = this.getOption().getVariableValue("type");
            // The org variable is a comma-separated list of organization ids, e.g. "101,102" gives
            // a filter on org in {101, 102}; only types "1" and "2" are handled here.
            String org = this.getOption().getVariableValue("org");
            String[] split = org.split(",");
            if(split.length > 0) {
                Set<Long> orgIds = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toSet());
                QFilter forgid = new QFilter("org", "in", orgIds);
                Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache("gl_accountbook", new QFilter[]{forgid});
                switch(type) {
                    case "1":
                        for(DynamicObject book : books.values()) {
                            this.recalAcctBal(book);
                        }
                        break;
                    case "2":
                        for(DynamicObject book : books.values()) {
                            this.recalCfBal(book);
                        }
                        break;
                }
            }
        }
    }

    // 余额表重算
    private void recalAcctBal(DynamicObject book) {
        long btId = book.getLong("bookstype_id");
        long startperiodId = book.getLong("startperiod_id");
        long orgId = book.getLong("org_id");
        // When tryLock returns false, the book is only logged. It is not added to failedMessages,
        // so the operation still ends as a success.
        if(!Lock.tryLock(orgId, btId, LockKey.BalanceCal, () -> {
            try{
                try(BalanceCalcContext ctx = BalanceCalcContext.create()) {
                    ((IBalanceVoucherService)GLServiceFactory.getService(IBalanceVoucherService.class)).setCalculatingInfo(orgId, btId, PeriodUtil.MAX_PERIOD);
                    ctx.setUpdateVerBalance(false);
                    // All pending log rows are marked as calculated before the balances are
                    // deleted, because everything is rebuilt from the start period below.
                    executeSql(orgId, btId, "update t_gl_balance_log set fcalculated='1' where forgid=? and fbooktypeid=? and fcalculated='0'");

                    // The delete log must be saved before the deletes that follow, since they
                    // remove the rows it records.
                    if(this.recomputeDelLog) {
                        ((AcctBalanceDelLogServiceImpl)GLServiceFactory.getService(AcctBalanceDelLogServiceImpl.class)).saveDeleteLog(orgId, btId);
                    }
                    executeSql(orgId, btId, "delete from t_gl_balance where forgid=? and fbooktypeid=?");
                    executeSql(orgId, btId, "delete from t_gl_acctbalance where forgid=? and fbooktypeid=?");

                    // The start period is calculated first, and the close-init steps below apply
                    // on top of that result.
                    calculate(orgId, btId, startperiodId, "gl_balance_log");

                    // The close-init updates run in their own new transaction; any Throwable marks
                    // it for rollback and is rethrown, which also stops the later periods.
                    try (TXHandle txh = TX.requiresNew()) {
                        try {
                            CloseInitBalanceOp op = new CloseInitBalanceOp();
                            op.initComassist(book);
                            op.initMulCur(book);
                            op.doUpdate(book);
                        } catch (Throwable e) {
                            txh.markRollback();
                            throw e;
                        }
                    }
                    // The end period is the last voucher period after the start period or, if
                    // there is none, the book's current period. The query picks periods of the
                    // book's period type with start < id <= end, ordered by id. For example, start
                    // 10 and end 13 give 11, 12, 13, each calculated in that order.
                    Long vperiodId = BalanceCheckHelper.getMaxVchPeriodId(orgId, btId, startperiodId);
                    long endperiodid = vperiodId != null ? vperiodId : book.getLong("curperiod_id");
                    QFilter ftypeId = new QFilter("periodtype", "=", book.getLong("periodtype_id"));
                    QFilter fid1 = new QFilter("id", ">", startperiodId);
                    QFilter fid2 = new QFilter("id", "<=", endperiodid);
                    DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1, fid2, ftypeId}, "id");
                    AccountTableRefTransfer transfer = new AccountTableRefTransfer(orgId, btId);
                    if(!col.isEmpty()) {
                        for(DynamicObject obj : col) {
                            long periodId = obj.getLong("id");
                            calculate(orgId, btId, periodId, "gl_balance_log");
                            // Each period is offered to the transfer right after it is calculated,
                            // and transAll runs once after the last period, even when no later
                            // period exists.
                            transfer.tryTransBal(periodId);
                        }
                    }
                    transfer.transAll();
                }
            } finally {
                ((IBalanceVoucherService)GLServiceFactory.getService(IBalanceVoucherService.class)).setCalculatingInfo(orgId, btId, 0L);
            }
        })) {
            logger.info("get lock fail, please try later");
        }
    }

    private void recalCfBal(DynamicObject book) {
        long cashInitPeriodId = book.getLong(GLField.id_("cashinitperiod"));
        // A book with no cash init period cannot be rebuilt, so it is recorded as a failure and
        // skipped without taking the lock.
        if(cashInitPeriodId == 0L) {
            failedMessages.add("cash init period empty, skip recalculate:" + book.getString("number"));
            return;
        }
        long btId = book.getLong("bookstype_id");
        long startperiodd = book.getLong("startperiod_id");
        long orgId = book.getLong("org_id");
        // The book's curperiod is replaced in memory by the cash init period before the
        // CloseInitCashflowOp steps read the book; it is not restored afterwards.
        book.set("curperiod", book.getDynamicObject("cashinitperiod")); // 暂时设置一下
        if(!Lock.tryLock(orgId, btId, LockKey.CashflowCal, () -> {
            try (BalanceCalcContext ctx = BalanceCalcContext.create()) {
                ((IBalanceVoucherService)GLServiceFactory.getService(IBalanceVoucherService.class)).setCalculatingInfo(orgId, btId, PeriodUtil.MAX_PERIOD);
                ctx.setUpdateVerBalance(false);
                executeSql(orgId, btId, "update t_gl_cashflow_log set fcalculated='1' where forgid=? and fbooktypeid=? and fcalculated='0'");

                if(this.recomputeDelLog) {
                    ((CfBalanceDelLogServiceImpl)GLServiceFactory.getService(CfBalanceDelLogServiceImpl.class)).saveDeleteLog(orgId, btId);
                }
                executeSql(orgId, btId, "delete from t_gl_cashflow where forgid=? and fbooktypeid=?");

                // The calculation starts from the book's start period, not from the cash init
                // period checked above.
                calculate(orgId, btId, startperiodd, "gl_cashflow_log");

                try(TXHandle txh = TX.requiresNew()) {
                    try {
                        CloseInitCashflowOp op = new CloseInitCashflowOp();
                        op.initComassist(book);
                        op.updateBalance(book);
                    } catch (Throwable ex) {
                        txh.markRollback();
                        throw ex;
                    }
                }
                Long vperiodId = BalanceCheckHelper.getMaxVchPeriodId(orgId, btId, startperiodd);
                long endperiodid = vperiodId != null ? vperiodId : book.getLong("curperiod_id");

                QFilter ftypeId = new QFilter("periodtype", "=", book.getLong("periodtype_id"));
                QFilter fid1 = new QFilter("id", ">", startperiodd);
                QFilter fid2 = new QFilter("id", "<=", endperiodid);
                DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1, fid2, ftypeId}, "id");
                if(!col.isEmpty()) {
                    for(DynamicObject obj : col) {
                        calculate(orgId, btId, obj.getLong("id"), "gl_cashflow_log");
                    }
                }
            } finally {
                ((IBalanceVoucherService)GLServiceFactory.getService(IBalanceVoucherService.class)).setCalculatingInfo(orgId, btId, 0L);
            }
        })) {
            logger.info("get lock fail, please try later");
        }
    }

    // 执行sql
    private void executeSql(final long orgId, final long btId, String sql) {
        try(final TXHandle ignored = TX.requiresNew()) {
            DB.execute(DBRoute.of("gl"), sql, new Object[]{(orgId), btId});
        }
    }
    // 计算
    private void calculate(long orgId, final long bookTypeId, final long periodId, final String tableName) {
        final ICalculator calculator = ("gl_balance_log".equals(tableName)) ? CalculatorFactory.createBalanceCalculator() : CalculatorFactory.createCashflowCalculator();
        try(TXHandle txh = TX.requiresNew()) {
            try {
                calculator.reCalculate(orgId, bookTypeId, periodId);
                if("gl_balance_log".equals(tableName)) {
                    new AcctBalanceCalculator().reCalculateAcct(orgId, bookTypeId, periodId);
                }
            } catch (Exception e) {
                txh.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);

        // Only cash-init skips are reported here; lock failures and exceptions are not collected.
        if(!this.failedMessages.isEmpty()) {
            e.getOperationResult().setMessage(String.join(";", this.failedMessages));
            this.getOperationResult().setSuccess(false);
        }
    }

}

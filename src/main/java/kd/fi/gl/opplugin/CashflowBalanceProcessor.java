/*
 * Closes cashflow initialisation for one book by folding each initial cashflow row into the
 * cashflow balance table. process reads the rows from CloseInitCashflowOp. For each row it queries
 * the matching balances by dimension, in end-period order, and carries the row's year amounts
 * through them, creating, updating or deleting balances as each BalanceAction decides. Saves,
 * balance deletes and removed initial rows collect in instance lists that are flushed in batches.
 * Deleted dimensions are held until the final flush, so one instance serves one pass over one
 * book.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.balcal.BalExtendTrigger;
import kd.fi.gl.balcal.log.BalChangeAction;
import kd.fi.gl.balcal.log.CFChangeLog;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.business.dao.balance.BalanceDelLogDao;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;
import kd.sdk.fi.gl.extpoint.bal.CashflowItemKey;

/**
 * 现金流量余额表闭帐初始化处理器
 * 负责处理现金流量表的初始化数据
 */
public class CashflowBalanceProcessor {
    /**
     * A flush starts once any pending list grows past this size, so a batch holds at most 501
     * entries.
     */
    private static final int BATCH_SIZE = 500;

    private final CloseInitCashflowOp closeInitCashflowOp;
    private final DynamicObject book;
    /**
     * Entity type taken from the operation's form id; used both to load and to delete cashflow
     * balances.
     */
    private final MainEntityType balType;
    /**
     * Period id at which cashflow balances start; the balance whose period equals it is handled as
     * the initial-period row.
     */
    private final long cashFlowInitPeriodId;
    private final ComAssistTable comAssistTable;

    private final List<DynamicObject> balancesToSave = new ArrayList<>();
    /**
     * Primary keys of cashflow balances removed because they no longer hold any amount, amount in
     * foreign currency or count.
     */
    private final List<Object> balancesToDelete = new ArrayList<>();
    /**
     * Ids of initial cashflow rows flagged for deletion; they are removed from gl_initcashflow at
     * flush time.
     */
    protected final List<Object> initDataToDelete = new ArrayList<>(10);
    /**
     * Keys of deleted balance dimensions; these go to BalExtendTrigger and the delete log only in
     * flushRemainingData, not in each batch.
     */
    private final List<BalKey> dimensionsToDelete = new ArrayList<>(10);
    /**
     * Change log per visited balance, keyed by the balance id as a string, passed to the
     * remove-data logger when balances are deleted.
     */
    private final Map<String, DataChangeLog> changeLogMap = new HashMap<>(256);
    public CashflowBalanceProcessor(CloseInitCashflowOp closeInitCashflowOp, DynamicObject book) {
        this.closeInitCashflowOp = closeInitCashflowOp;
        this.book = book;
        // Loads the common assist layout for the book's org and book type; its size fixes how many
        // comassist columns are read, queried and written.
        this.comAssistTable = ComAssistTable.load(book.getLong(GLField.id_("org")),
                book.getLong(GLField.id_("bookstype")));
        this.balType = EntityMetadataCache.getDataEntityType(closeInitCashflowOp.getFormId());
        this.cashFlowInitPeriodId = book.getLong(GLField.id_("cashinitperiod"));
    }

    /**
     * 处理现金流量初始化数据
     */
    public void process() {
        // flushRemainingData runs inside the try, so the last partial batch is written before the
        // data set is closed; if a row throws, nothing still pending is written.
        try (DataSet initDataSet = closeInitCashflowOp.getInitData(book)) {
            processInitData(initDataSet);
            flushRemainingData();
        }
    }

    void processInitData(DataSet initDataSet) {
        for (Row initData : initDataSet) {
            processInitDataRow(initData);
            // Checked after every row, so a single row that adds several balances can push a list
            // a few entries past the batch size.
            checkAndFlushBatch();
        }
    }

    void processInitDataRow(Row initData) {
        // A flagged row means its initial amounts are being withdrawn. The initial row itself is
        // queued for deletion whatever happens to its balances.
        boolean hasDeleteFlag = initData.getBoolean("tabdelete");
        if (hasDeleteFlag) {
            initDataToDelete.add(initData.get("id"));
        }

        InitCashFlowDimension cashFlowDimension = extractInitDimension(initData);
        List<BalanceRecord> balances = queryExistingBalances(cashFlowDimension);

        if (balances.isEmpty()) {
            // 如果没有数据并且不删除，创建新的余额表数据
            if (!hasDeleteFlag) {
                // A dimension with no balance yet gets one row that starts at the cash initial
                // period and ends at GLUtil.MAX_PERIOD, carrying the initial year amounts.
                createNewBalance(cashFlowDimension, GLUtil.MAX_PERIOD);
            }
        } else {
            // 处理现有数据
            processExistingBalances(balances, cashFlowDimension, hasDeleteFlag);
        }
    }

    InitCashFlowDimension extractInitDimension(Row initData) {
        InitCashFlowDimension cashFlowDimension = new InitCashFlowDimension();
        cashFlowDimension.orgId = initData.getLong("org");
        cashFlowDimension.bookTypeId = initData.getLong("booktype");
        cashFlowDimension.cfitemId = initData.getLong("cfitem");
        cashFlowDimension.assgrpId = initData.getLong("assgrp");
        cashFlowDimension.oriCurrencyId = initData.getLong("oricurrency");
        cashFlowDimension.locCurrencyId = initData.getLong("currency");
        cashFlowDimension.yearAmountLoc = initData.getBigDecimal("yearamount");
        cashFlowDimension.yearAmountFor = initData.getBigDecimal("yearamountfor");
        // Assist values follow the order of comAssistTable: column comassist1 goes to index 0. The
        // same order is used by getSqlBuilder and createNewBalance.
        cashFlowDimension.comAssistValues = new Long[comAssistTable.getCommonAssists().size()];

        for (int i = 1; i <= comAssistTable.getCommonAssists().size(); i++) {
            cashFlowDimension.comAssistValues[i - 1] = initData.getLong("comassist" + i);
        }

        return cashFlowDimension;
    }

    /**
     * Only id, start period and end period are read here; the full balance is loaded later, one
     * record at a time, in processExistingBalances.
     */
    List<BalanceRecord> queryExistingBalances(InitCashFlowDimension cashFlowDimension) {
        SqlBuilder sql = getSqlBuilder(cashFlowDimension);
        List<BalanceRecord> balances = new ArrayList<>();
        try (DataSet balSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql)) {
            while (balSet.hasNext()) {
                Row row = balSet.next();
                BalanceRecord balance = new BalanceRecord();
                balance.id = row.getLong("fid");
                balance.periodId = row.getLong("fperiodid");
                balance.endPeriodId = row.getLong("fendperiodid");
                balances.add(balance);
            }
        }
        return balances;
    }

    SqlBuilder getSqlBuilder(InitCashFlowDimension cashFlowDimension) {
        SqlBuilder sql = new SqlBuilder();
        // Matches on org, book type, item, assist group, original currency and every common
        // assist. Local currency is not a filter.
        sql.append("select fid, fperiodid, fendperiodid from t_gl_cashflow where ");
        sql.append(" forgid = ? ", cashFlowDimension.orgId);
        sql.append(" and fbooktypeid = ? ", cashFlowDimension.bookTypeId);
        sql.append(" and fcfitemid = ? ", cashFlowDimension.cfitemId);
        sql.append(" and fassgrpid = ? ", cashFlowDimension.assgrpId);
        sql.append(" and foricurrencyid = ? ", cashFlowDimension.oriCurrencyId);
        for (int i = 1; i <= comAssistTable.getCommonAssists().size(); i++) {
            sql.append(" and fcomassist" + i + "id = ? ", cashFlowDimension.comAssistValues[i - 1]);
        }
        // Ordering by end period lets the caller walk balances forward in time and carry year
        // totals from one to the next.
        sql.append(" order by fendperiodid ");
        return sql;
    }

    void createNewBalance(InitCashFlowDimension cashFlowDimension, Long periodId) {
        DynamicObject balance = BusinessDataServiceHelper.newDynamicObject("gl_cashflow");
        // The start period is always the cash initial period; only the end period varies between
        // callers.
        balance.set(GLField.id_("period"), book.getLong(GLField.id_("cashinitperiod")));
        balance.set(GLField.id_("org"), cashFlowDimension.orgId);
        balance.set(GLField.id_("booktype"), cashFlowDimension.bookTypeId);
        balance.set(GLField.id_("endperiod"), periodId);
        balance.set(GLField.id_("cfitem"), cashFlowDimension.cfitemId);
        balance.set(GLField.id_("assgrp"), cashFlowDimension.assgrpId);
        balance.set(GLField.id_("oricurrency"), cashFlowDimension.oriCurrencyId);
        balance.set(GLField.id_("currency"), cashFlowDimension.locCurrencyId);
        balance.set("yearamount", cashFlowDimension.yearAmountLoc);
        balance.set("yearamountfor", cashFlowDimension.yearAmountFor);
        balance.set("modifytime", new Date());

        int index = 1;
        for (Long assistValue : cashFlowDimension.comAssistValues) {
            // Field names come from CommonAssistUtil with a 1-based index, matching the comassistN
            // columns read in extractInitDimension.
            balance.set(CommonAssistUtil.getComassistField(index++), assistValue);
        }
        balancesToSave.add(balance);
    }

    /**
     * Walks the balances oldest first. The year totals returned by each action become the input
     * for the next balance, so one change ripples through later rows of the same year. The walk
     * stops at the first skipRemaining.
     */
    void processExistingBalances(List<BalanceRecord> balances, InitCashFlowDimension cashFlowDimension, boolean hasDeleteFlag) {
        BigDecimal yearAmountLoc = cashFlowDimension.yearAmountLoc;
        BigDecimal yearAmountFor = cashFlowDimension.yearAmountFor;
        boolean isFirst = true;

        for (BalanceRecord balanceRecord : balances) {
            // Logged before any decision, so every visited balance has an entry, including ones
            // later kept or updated.
            recordChangeLog(balanceRecord, cashFlowDimension);
            DynamicObject balance = BusinessDataServiceHelper.loadSingle(balanceRecord.id, balType);
            long periodId = balance.getLong(GLField.id_("period"));
            // Two periods count as the same year when their ids give the same quotient by
            // GLUtil.YEAR_PERIOD_L; only same-year balances take the carried totals.
            boolean isSameYear = (periodId / GLUtil.YEAR_PERIOD_L) == (cashFlowInitPeriodId / GLUtil.YEAR_PERIOD_L);
            // 处理不同期间的余额
            BalanceAction balanceAction;
            if (periodId == cashFlowInitPeriodId) {
                balanceAction = processInitPeriodBalance(balance, yearAmountLoc, yearAmountFor, hasDeleteFlag);
            } else {
                balanceAction = processLaterPeriodBalance(balance, yearAmountLoc, yearAmountFor, hasDeleteFlag, isFirst, isSameYear);
            }

            // 应用处理结果
            applyBalanceAction(balanceAction, balance, balanceRecord, cashFlowDimension);

            yearAmountLoc = balanceAction.yearAmountLoc;
            yearAmountFor = balanceAction.yearAmountFor;

            if (balanceAction.skipRemaining) {
                break;
            }
            // Only the first balance visited may delete itself or trigger a preceding insert when
            // its period is after the initial period.
            isFirst = false;
        }
    }

    /**
     * 处理初始化期间的余额
     */
    BalanceAction processInitPeriodBalance(DynamicObject balance, BigDecimal yearAmountLoc,
                                           BigDecimal yearAmountFor, boolean hasDeleteFlag) {
        // Starts from the carried totals, so an action that only sets skipRemaining leaves them
        // unchanged.
        BalanceAction action = new BalanceAction();
        action.yearAmountLoc = yearAmountLoc;
        action.yearAmountFor = yearAmountFor;

        if (hasDeleteFlag) {
            // With the initial amounts withdrawn, a balance with zero amount, zero foreign amount
            // and zero count holds nothing, so it is deleted and later balances get zero as
            // carried totals.
            if (balance.getBigDecimal("amount").signum() == 0 && balance.getBigDecimal("amountfor").signum() == 0
                    && balance.getInt("count") == 0) {
                action.delete = true;
                action.yearAmountLoc = BigDecimal.ZERO;
                action.yearAmountFor = BigDecimal.ZERO;
            } else {
                // When the balance's own amounts already equal its year amounts, the initial
                // amounts are not in it and later rows need no change, so the walk stops.
                if (balance.getBigDecimal("amount").compareTo(balance.getBigDecimal("yearamount")) == 0
                        && balance.getBigDecimal("amountfor").compareTo(balance.getBigDecimal("yearamountfor")) == 0) {
                    action.skipRemaining = true;
                } else {
                    // Otherwise the year amounts fall back to this period's amounts alone, and
                    // that value is carried on.
                    action.yearAmountLoc = balance.getBigDecimal("amount");
                    action.yearAmountFor = balance.getBigDecimal("amountfor");
                    action.update = true;
                }
            }

        } else {
            // Adds the initial amounts to this period's amounts. Example: initial 100 plus amount
            // 20 against year amount 120 is already consistent, so the walk stops; against 50 the
            // year amount becomes 120 and 120 is carried on.
            if (yearAmountLoc.add(balance.getBigDecimal("amount"))
                    .compareTo(balance.getBigDecimal("yearamount")) == 0
                    && yearAmountFor.add(balance.getBigDecimal("amountfor"))
                    .compareTo(balance.getBigDecimal("yearamountfor")) == 0) {
                action.skipRemaining = true;
            } else {
                action.yearAmountLoc = yearAmountLoc.add(balance.getBigDecimal("amount"));
                action.yearAmountFor = yearAmountFor.add(balance.getBigDecimal("amountfor"));
                action.update = true;
            }
        }

        return action;
    }

    /**
     * 处理初始化期间之后的余额
     */
    BalanceAction processLaterPeriodBalance(DynamicObject balance, BigDecimal yearAmountLoc,
                                            BigDecimal yearAmountFor, boolean hasDeleteFlag, boolean isFirst, boolean isSameYear) {
        BalanceAction action = new BalanceAction();
        action.yearAmountLoc = yearAmountLoc;
        action.yearAmountFor = yearAmountFor;

        if (hasDeleteFlag) {
            // The first balance after the initial period is treated like the initial-period
            // balance in the delete case: emptied rows go, others fall back to their own amounts.
            if (isFirst) {
                if (balance.getBigDecimal("amount").signum() == 0 && balance.getBigDecimal("amountfor").signum() == 0
                        && balance.getInt("count") == 0) {
                    action.delete = true;
                    action.yearAmountLoc = BigDecimal.ZERO;
                    action.yearAmountFor = BigDecimal.ZERO;
                } else {
                    if (balance.getBigDecimal("amount").compareTo(balance.getBigDecimal("yearamount")) == 0
                            && balance.getBigDecimal("amountfor").compareTo(balance.getBigDecimal("yearamountfor")) == 0) {
                        action.skipRemaining = true;
                    } else {
                        action.yearAmountLoc = balance.getBigDecimal("amount");
                        action.yearAmountFor = balance.getBigDecimal("amountfor");
                        action.update = true;
                    }
                }
            } else {
                // Later balances of the same year add their amounts to the carried total; the
                // first balance of another year ends the walk.
                if (isSameYear) {
                    action.yearAmountLoc = yearAmountLoc.add(balance.getBigDecimal("amount"));
                    action.yearAmountFor = yearAmountFor.add(balance.getBigDecimal("amountfor"));
                    action.update = true;
                } else {
                    action.skipRemaining = true;
                }
            }
        } else {
            if (isFirst) {
                long periodId = balance.getLong(GLField.id_("period"));
                // Equality cannot reach here because equal periods go to processInitPeriodBalance,
                // so this rejects balances that start before the cash initial period.
                if (periodId <= cashFlowInitPeriodId) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("现金流量表数据异常，现金流量开始期间：%1$s，账簿当前期间：%2$s。", "CloseInitCashflowOp_0", "fi-gl-opplugin", new Object[0]),
                            balance.get("period.number"), book.get("curperiod.number")));
                }
                // A gap runs from the initial period up to this balance's start, so a new balance
                // covering it is queued with the initial amounts.
                action.insertPrecedingBalance = true;
                if (isSameYear) {
                    action.yearAmountLoc = yearAmountLoc.add(balance.getBigDecimal("amount"));
                    action.yearAmountFor = yearAmountFor.add(balance.getBigDecimal("amountfor"));
                    action.update = true;
                } else {
                    action.skipRemaining = true;
                }
            } else {
                // Example: carried 120 and amount 30 in the same year give year amount 150; a
                // balance in a later year stops the walk unchanged.
                if (isSameYear) {
                    action.yearAmountLoc = yearAmountLoc.add(balance.getBigDecimal("amount"));
                    action.yearAmountFor = yearAmountFor.add(balance.getBigDecimal("amountfor"));
                    action.update = true;
                } else {
                    action.skipRemaining = true;
                }
            }
        }

        return action;
    }

    /**
     * 应用余额处理结果
     */
    void applyBalanceAction(BalanceAction action, DynamicObject balance, BalanceRecord balanceRecord, InitCashFlowDimension cashFlowDimension) {
        // The deleted dimension key uses the balance's own item, assist group and currency, with
        // the assist values of the initial row.
        if (action.delete) {
            balancesToDelete.add(balanceRecord.id);
            dimensionsToDelete.add(new CashflowItemKey(balance.getLong(GLField.id_("cfitem")),
                    balance.getLong(GLField.id_("assgrp")), balance.getLong(GLField.id_("currency")),
                    balanceRecord.periodId, balanceRecord.endPeriodId, balanceRecord.id,
                    Arrays.asList(cashFlowDimension.comAssistValues)));
        }

        if (action.update) {
            // The loaded balance keeps its other fields; only the two year amounts are replaced
            // before it is queued for saving.
            balance.set("yearamount", action.yearAmountLoc);
            balance.set("yearamountfor", action.yearAmountFor);
            balancesToSave.add(balance);
        }

        if (action.insertPrecedingBalance) {
            // Ends at the existing balance's start period. It takes the year amounts from the
            // initial row, not the totals computed for this action.
            createNewBalance(cashFlowDimension, balanceRecord.periodId);
        }
    }

    void recordChangeLog(BalanceRecord balanceRecord, InitCashFlowDimension cashFlowDimension) {
        Object[] comAssists = new Object[comAssistTable.getCommonAssists().size()];
        // Copies only as many values as the assist layout defines into an Object array for the log
        // entry.
        System.arraycopy(cashFlowDimension.comAssistValues, 0, comAssists, 0, comAssists.length);
        changeLogMap.put(balanceRecord.id.toString(), CFChangeLog.create(balanceRecord.id,
                cashFlowDimension.orgId, cashFlowDimension.bookTypeId, balanceRecord.periodId,
                balanceRecord.endPeriodId, cashFlowDimension.cfitemId,
                cashFlowDimension.locCurrencyId, cashFlowDimension.assgrpId, comAssists));
    }

    /**
     * 检查并刷新批次
     */
    void checkAndFlushBatch() {
        // Any one list past the limit flushes all three, so saves and deletes stay in step within
        // a batch.
        if (balancesToDelete.size() > BATCH_SIZE || balancesToSave.size() > BATCH_SIZE
                || initDataToDelete.size() > BATCH_SIZE) {
            flushBatch();
        }
    }

    /**
     * 批量处理数据
     */
    void flushBatch() {
        if (!balancesToDelete.isEmpty()) {
            Object[] pks = balancesToDelete.toArray();
            // The removal is logged with the collected change logs before the rows are deleted
            // from the table.
            closeInitCashflowOp.getBalLogger().recordRemoveData("T_GL_CASHFLOW", pks, changeLogMap, BalChangeAction.END_INIT);
            BusinessDataWriter.delete(balType, pks);
            CloseInitOp.logger.info("Deleted cashflow ids:" + balancesToDelete);
            balancesToDelete.clear();
        }

        if (!balancesToSave.isEmpty()) {
            // Saving is delegated to the operation, which receives this batch's new and updated
            // balances in one list.
            closeInitCashflowOp.doDataUpdate(balType, balancesToSave);
            balancesToSave.clear();
        }

        if (!initDataToDelete.isEmpty()) {
            MainEntityType initcashflowType = EntityMetadataCache.getDataEntityType("gl_initcashflow");
            BusinessDataWriter.delete(initcashflowType, initDataToDelete.toArray());
            CloseInitOp.logger.info("Deleted initcashflow ids:" + initDataToDelete);
            initDataToDelete.clear();
        }
    }

    /**
     * 刷新剩余数据
     */
    void flushRemainingData() {
        // Writes the last batch first, then handles deleted dimensions once for the whole book.
        flushBatch();
        if (!dimensionsToDelete.isEmpty()) {
            // Org and book type come from the book, not from the initial rows, so every key here
            // is taken to belong to this book.
            BalExtendTrigger.delBal(book.getLong("org_id"), book.getLong("bookstype_id"), dimensionsToDelete, false);
            BalanceDelLogDao.saveCfitemLog(book.getLong("org_id"), book.getLong("bookstype_id"), dimensionsToDelete);
            dimensionsToDelete.clear();
        }
    }

    /**
     * 现金流量维度信息
     */
    static class InitCashFlowDimension {
        long orgId;
        long bookTypeId;
        long cfitemId;
        long assgrpId;
        long oriCurrencyId;
        long locCurrencyId;
        BigDecimal yearAmountLoc;
        BigDecimal yearAmountFor;
        Long[] comAssistValues;
    }

    /**
     * 余额记录
     */
    static class BalanceRecord {
        Long id;
        Long periodId;
        Long endPeriodId;
    }

    /**
     * 余额处理动作
     */
    static class BalanceAction {
        BigDecimal yearAmountLoc;
        BigDecimal yearAmountFor;
        boolean update = false;
        boolean delete = false;
        boolean skipRemaining = false;
        boolean insertPrecedingBalance = false;
    }
}

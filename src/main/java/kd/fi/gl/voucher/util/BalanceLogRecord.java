/*
 * Turns voucher entries into balance and cashflow log rows and writes them in batches to the gl
 * database. The constructor picks up the log lists and submit ids already held in the thread
 * cache. deductLog reads the stored state of the vouchers and adds negated logs; addLog reads
 * their current state and adds positive logs. Both methods put the lists back into the thread
 * cache. storeLog later inserts both lists, using SQL whose columns depend on the number of common
 * assist dimensions and enabled local currencies, then clears the cache keys. A list that grows
 * past MAX_LOG_ITEM_SIZE is written out early.
 */
package kd.fi.gl.voucher.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.balcal.BalanceLog;
import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.Log;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.comassist.ComassistContext;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.cashflow.CashFlowSumHelper;
import kd.fi.gl.voucher.ballog.CashflowLogCal;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 余额表引用子程序
 * 
 */
public class BalanceLogRecord {
    
    public static final String	ACC_MAP     = "BalanceUpdateUtil_acc_map";
    /**
     * Thread cache key for the balance LogList that every instance in one thread adds to, until
     * storeLog removes it.
     */
    public static final String VCH_BAL_DATA   = "vch_bal_data";
    public static final String VCH_CASH_DATA  = "vch_cash_data";
    /**
     * Thread cache key for the ids of vouchers deducted under the "submit" action and not yet
     * added back; storeLog does not remove this key.
     */
    public static final String VCH_SUBMITID   = "vch_submit_ids";
    /**
     * Thread cache key for the set of BookKey values collected while balance insert parameters are
     * built; storeLog does not clear it, so it grows across flushes in the same thread.
     */
    public static final String VCH_BAL_LOG_BOOK = "vch_bal_log_book";
    public static final String VCH_CASH_LOG_BOOK = "vch_cash_log_book";
    /**
     * Thread cache key for a per-org map of profit cashflow items; null results are cached too.
     */
    public static final String VCH_CASH_PROFITITEM = "vch_cash_profititem";
    /** 缓存区最大允许大小*/
    public static final int          MAX_LOG_ITEM_SIZE = 20000;
    /**
     * Number of voucher ids queried per round in deductLog; 450 ids run as batches of 200, 200 and
     * 50.
     */
    private static int sqlBatchSize = 200;
    /**
     * Base select list; getVoucherSelect appends the comassist and local currency fields. The
     * aliases here are the names read through Row getters in this class.
     */
    private static final String VOUCHER_SELECT="id,org,booktype,bookeddate,bizdate,period,localcur,book,mainstatus,suppstatus,entries.account account,entries.account.iscash,"
            + "entries.account.isbank,entries.account.iscashequivalent,entries.account.accounttype,entries.account.accounttype.accounttype,entries.account.masterid masterid,"
            + "entries.account.accounttable accounttable,entries.assgrp assgrp,entries.measureunit measureunit,entries.currency currency,entries.id,entries.entrydc dc,"
            + "entries.quantity quantity,entries.debitori debitori,entries.debitlocal debitlocal,entries.creditori creditori, entries.creditlocal creditlocal,"
            + "entries.maincfitem maincfitem,entries.maincfitem.masterid mcfmasterid,entries.maincfassgrp maincfassgrp,entries.maincfamount maincfamount,"
            + "entries.suppcfitem suppcfitem,entries.suppcfitem.masterid scfmasterid,entries.suppcfamount suppcfamount, sourcetype, entries.maincfcurrency oricurrency,"
            + "entries.maincforiamount maincforiamount,entries.suppcforiamount suppcforiamount";
    /**
     * %1$s is the comassist column list, each name ending in a comma, placed just before
     * FDEBITFOR. %2$s is the extra currency columns, each starting with a comma. %3$s adds one "?"
     * for each extra column. With 2 comassists and 1 extra currency there are 23 + 2 + 2 = 27
     * placeholders.
     */
    private static final String insertBalLogSql = "INSERT INTO t_gl_balance_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FACCOUNTID,"
            + "FACCOUNTTABLEID,FCURRENCYID,FASSGRPID,FMEASUREUNITID,%1$s FDEBITFOR,FCREDITFOR,FDEBITLOCAL,FCREDITLOCAL,FDEBITQTY,FCREDITQTY,FCOUNT,"
            + "FOPERATION,FCALCULATED,FACCASSGRPID,FBIZDATE,FACCCALCULATED %2$s) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?%3$s)";
    /**
     * '#' becomes the comassist column list, each name with a trailing comma, in front of FAMOUNT.
     * '@' becomes one ",?" per comassist, so the base has 13 placeholders plus one per dimension.
     */
    private static final String insertCashLogSql = "INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FCFITEMID,"
            + "FCURRENCYID,FASSGRPID,#FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?@)";
    /**
     * Pending balance logs; this may be the same object held in the thread cache, so other
     * instances in the thread see the same entries.
     */
    LogList balLogList;
    /**
     * Pending cashflow logs, shared through the thread cache in the same way as balLogList.
     */
    LogList cashFlowLogList;
    Set<Long> submitIds;
    /**
     * The constructor replaces this map with the caller's map, which is keyed by voucher id.
     */
    Map<Long, DynamicObject> vchs = new HashMap<>(100);
    /**
     * Enabled local currency configs; they set the extra select fields, columns and parameters,
     * and all of these must follow the same list order.
     */
    List<LocalCurrencyConfigVO> localCurList = new ArrayList<>(3);
    
    /**
     * Reuses the lists already in the thread cache so logs from earlier instances are kept. New
     * lists created here reach the cache only when putToThreadCache runs. Each voucher in
     * dataEntity needs an org, because getDesignInfos reads org.id from it.
     */
    public BalanceLogRecord(Map<Long, DynamicObject> dataEntity) {
        submitIds = (Set<Long>) ThreadCache.get(VCH_SUBMITID);
        if (submitIds == null) {
            submitIds = new HashSet<>();
        }
        balLogList = (LogList) ThreadCache.get(VCH_BAL_DATA);
        if (balLogList == null) {
            balLogList = new LogList();
        }
        cashFlowLogList = (LogList) ThreadCache.get(VCH_CASH_DATA);
        if (cashFlowLogList == null) {
            cashFlowLogList = new LogList();
        }
        this.vchs = dataEntity;
        this.localCurList = LocalCurrencyConfigService.queryEnableCurrencies();
    }
    
    public void deductLog(String voucherAction) {
        
        // Lists.partition gives views of at most sqlBatchSize ids, so each query's "in" filter
        // stays bounded.
        List<List<Long>> batchList = Lists.partition(new ArrayList<>(vchs.keySet()), sqlBatchSize);
        
        for (List<Long> vchIds : batchList) {
            deductLog(voucherAction, vchIds);
        }
        
        // Runs once after all batches, so the cache holds the lists even if they were created in
        // this instance.
        putToThreadCache();
    }
    
    /**
     * 
     * @param voucherAction the operate action	
     */
    private void deductLog(String voucherAction, List<Long> vchIds) {
    	 // Subclasses may override this; by default only vouchers with billstatus B or C are read,
    	 // so other vouchers add no reversal.
    	 List<QFilter> filters = getDeductVchQFilter(vchIds);
        //查询反写凭证设计分录数据集
    	 Map<Long, DataSet> deductInfos = getDesignInfos(vchIds);
         // Holds the deduct map for the voucher in voucherId; it is rebuilt only when the row's
         // voucher id changes.
         Map<Long, BigDecimal> vEntryDeducts = null;
    	 // Zero means no voucher has been seen yet.
    	 long voucherId = 0l;
        //查询凭证数据
        
        try (DataSet oldVoucherSet = ((IVoucherQueryService) GLServiceFactory.getService(IVoucherQueryService.class))
                .queryByIds(new HashSet<>(vchIds), filters.toArray(new QFilter[0]), getVoucherSelect(localCurList), "id");) {
            // 只存在但是可能并没有 【核算维度】，因此默认
            int size = ComAssistTable.getMaxCommonAssistKeys().size();
            // collectComAssistData iterates the DataSet it is given, so it gets a copy and the
            // loop below can still read oldVoucherSet.
            Table<Long, Long, Map<Integer, Set<Long>>> data = size > 0 ? collectComAssistData(oldVoucherSet.copy(),size): HashBasedTable.create();
            ComassistContext context = new ComassistContext();
            // The context supplies the comassist table per org and book type, which addBalLog
            // passes to the key.
            context.init(data);
            boolean isSubmit = "submit".equals(voucherAction);
            CashflowLogCal cal = new CashflowLogCal();
            for (Row row : oldVoucherSet) {
                // Rows that process rejects add no submit id and no logs.
                if(!this.process(row)) {
                    continue;
                }
                Long vid = row.getLong("id");
                if (isSubmit) {
                    // addLog removes the id again when the same voucher is added back under
                    // "submit".
                    submitIds.add(vid);
                }
                long acctTableId = row.getLong("accounttable");
                // -1 turns the entry's stored amounts into a reversal.
                addBalLog(-1, row, acctTableId, voucherAction, context);
                // vid is unboxed for the comparison, so it compares by value. When rows of one
                // voucher come in a row, the map is built only once for them.
                if(voucherId == 0l || vid != voucherId){
                	vEntryDeducts = CashFlowSumHelper.tranVchDataSetToMap(deductInfos.get(vid));
                	voucherId = vid;
                }
                // Cashflow logs are added only when the voucher's book and period allow designed
                // cashflow; balance logs are added either way.
                if(CashFlowItemHelper.permitDesignCashflow(row.getLong("book"), row.getLong("period"))){
                	cal.addCashflowLog(-1, cashFlowLogList, row, acctTableId, voucherAction, context,vEntryDeducts,BigDecimal.ZERO);
                }
            }
            // Called once per batch, after every row in the batch has added to the list.
            cal.handleLogList(cashFlowLogList, cal, -1, voucherAction);
        }
    }

    /**
     * Every id comes from vchs.keySet(), so vchs.get never misses here. Org ids are collected so
     * design data is queried once for the whole batch.
     */
    private Map<Long, DataSet> getDesignInfos(List<Long> vchIds) {
        Set<Long> voucherIds = new HashSet<>(vchIds);
        Set<Long> orgIds = new HashSet<>(16);
        for (Long vchId : voucherIds) {
            DynamicObject voucher = vchs.get(vchId);
            orgIds.add(voucher.getLong("org.id"));
        }
        return CashFlowSumHelper.batchQueryDesignInfos(voucherIds, orgIds, null);
    }

    /**
     * 
     过滤器
     */
    protected boolean process(Row t) {
        // Default hook that accepts every row.
        return true;
    }
    
    /**
     * 
     设置凭证过滤器
     */
    protected List<QFilter> getDeductVchQFilter(List<Long> vchIds) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", vchIds));
        // Limits the reversal to vouchers in status B or C.
        filters.add(new QFilter("billstatus", "in", new String[] { "B", "C" }));
        return filters;
    }
    
    /**
     * Queries all ids in one call with no status filter and no partition, unlike deductLog. A
     * "submit" call also takes the vouchers out of submitIds.
     */
    public void addLog(String voucherAction) {
        boolean isSubmit = "submit".equals(voucherAction);
        DataSet vouSet = ((IVoucherQueryService) GLServiceFactory.getService(IVoucherQueryService.class))
                .queryByIds(vchs.keySet(), null, getVoucherSelect(localCurList), null);
        CashflowLogCal cal = new CashflowLogCal();
        try {
            int size = ComAssistTable.getMaxCommonAssistKeys().size();
            // Same copy-then-collect step as in deductLog, so the loop still has the rows.
            Table<Long, Long, Map<Integer, Set<Long>>> data = size > 0 ? collectComAssistData(vouSet.copy(),size): HashBasedTable.create();
            ComassistContext context = new ComassistContext();
            context.init(data);
            for (Row row : vouSet) {
                if (isSubmit) {
                    submitIds.remove(row.getLong("id"));
                }
                long acctTableId = row.getLong("accounttable");
                addBalLog(1, row, acctTableId, voucherAction, context);
                if(CashFlowItemHelper.permitDesignCashflow(row.getLong("book"), row.getLong("period"))){
                	// Passes no deduct map, unlike the reversal path.
                	cal.addCashflowLog(1, cashFlowLogList, row, acctTableId, voucherAction, context,null,BigDecimal.ZERO);
                }
            }
            cal.handleLogList(cashFlowLogList, cal, 1, voucherAction);
        } finally {
            // Closes the DataSet even when adding logs throws.
            if (vouSet != null) {
                vouSet.close();
            }
        }
        //线程缓存暂存
        putToThreadCache();
    }
    
    /**
     * Must run before storeLog, because storeLog reads the balance and cashflow lists only from
     * the thread cache.
     */
    public void putToThreadCache() {
        ThreadCache.put(VCH_BAL_DATA, balLogList);
        ThreadCache.put(VCH_CASH_DATA, cashFlowLogList);
        ThreadCache.put(VCH_SUBMITID, submitIds);
    }
    
    /**
     * Builds one BalanceLog per entry row with count 1. The key combines the row, the account
     * table and the comassist table for the row's org and book type. Quantity goes to the debit
     * side when dc is "1" and to the credit side otherwise.
     */
    protected void addBalLog(int negate, Row row,long acctTableId, String voucherAction, ComassistContext context) {
        Long orgId = row.getLong("org");
        Long bookTypeId = row.getLong("booktype");
        BalanceLogKey balKey = new BalanceLogKey(row, acctTableId,context.getComassistTable(orgId, bookTypeId));
        
        BalanceLog balLog = new BalanceLog();
        balLog.setCount(1);
        //列表取值
        balLog.setDebitFor(row.getBigDecimal("debitori"));
        balLog.setCreditFor(row.getBigDecimal("creditori"));
        balLog.setDebitLocal(row.getBigDecimal("debitlocal"));
        balLog.setCreditLocal(row.getBigDecimal("creditlocal"));
        if ("1".equals(row.getString("dc"))) {
            balLog.setDebitQty(row.getBigDecimal("quantity"));
        } else {
            balLog.setCreditQty(row.getBigDecimal("quantity"));
        }
        // Each currency's voucher field meta id is also its alias in the select list, so the row
        // can be read by that id.
        for (LocalCurrencyConfigVO localCur : localCurList) {
            Collection<MetaField> voucherFields = localCur.getVoucherFields(MCT.DEBIT,MCT.CREDIT);
            for (MetaField field : voucherFields) {
                balLog.putMulLocalAmt(field, row.getBigDecimal(field.getMetaId()));
            }
        }
        
        balLog.setBizDate(row.getDate("bizdate"));
        
        // Only -1 negates; any other value keeps the amounts as they are.
        if (negate == -1) {
            balLog.negate();
        }
        balLogList.add(balKey, balLog);
        
        // Once the list passes 20000 entries it is inserted with this call's action and emptied,
        // which keeps memory bounded during long runs.
        if (balLogList.size() > MAX_LOG_ITEM_SIZE) {
            storeBalanceLog(balLogList, voucherAction, localCurList);
            balLogList.clear();
        }
    }

    /**
     * 添加现金流量日志
     * @param negate
     * @param row
     * @param acctTableId
     * @param voucherAction
     * @param context
     */
    protected void addCashflowLog(int negate, Row row,long acctTableId, String voucherAction, ComassistContext context) {
        // Adds up to two logs per row. The main item uses its master id and main assist group. The
        // supplementary item uses its master id and assist group 0. A positive id marks an item
        // that is present.
        Long mainCFId = row.getLong("maincfitem");
        Long orgId = row.getLong("org");
        Long bookTypeId = row.getLong("booktype");
        if (mainCFId > 0) {
            // 主现金流量
            CashflowLogKey cashFlowKey = new CashflowLogKey(row, row.getLong("mcfmasterid"),row.getLong("maincfassgrp"),context.getComassistTable(orgId, bookTypeId));
            CashflowLog cashFlowLog = new CashflowLog();
            cashFlowLog.setAmount(row.getBigDecimal("maincfamount"));
            cashFlowLog.setCount(1);
            if (negate == -1) {
                cashFlowLog.negate();
            }
            cashFlowLogList.add(cashFlowKey, cashFlowLog);
        }
        Long suppCFId = row.getLong("suppcfitem");
        if (suppCFId > 0) {
            // 附表现金流量
            CashflowLog cashFlowLog = new CashflowLog();
            cashFlowLog.setAmount(row.getBigDecimal("suppcfamount"));
            cashFlowLog.setCount(1);
            if (negate == -1) {
                cashFlowLog.negate();
            }
            cashFlowLogList.add(new CashflowLogKey(row, row.getLong("scfmasterid"),0l,context.getComassistTable(orgId, bookTypeId)), cashFlowLog);
            // The size check is made only after a supplementary log is added, so a row with only a
            // main item never triggers an early flush.
            if (cashFlowLogList.size() > MAX_LOG_ITEM_SIZE) {
                storeCashflowLog(cashFlowLogList, voucherAction);
                cashFlowLogList.clear();
            }
        }
        
    }
    
    /**
     * 增加分摊本期损益类的日志
     * @param row
     * @param negate
     * @param profitAmt
     * @param acctTableId
     * @param context
     */
    protected void addProfitCashflowLog(Row row, int negate, BigDecimal profitAmt, Long acctTableId, ComassistContext context) {
    	// Adds the amount under the org's profit cashflow item with assist group 0. It does
    	// nothing when the org has no such item and makes no size check.
    	Long orgId = row.getLong("org");
    	DynamicObject profitItem = getProfitItem(orgId);
        if(profitItem==null) return;
        long profitItemId = profitItem.getLong("masterid");
        // 现金流量金额  主现金流量
        Long bookTypeId = row.getLong("booktype");
        CashflowLogKey cashFlowKey = new CashflowLogKey(row, profitItemId,0l,context.getComassistTable(orgId, bookTypeId));
        CashflowLog cashFlowLog = new CashflowLog();
        cashFlowLog.setAmount(profitAmt);
        cashFlowLog.setCount(1);
        if (negate == -1) {
        	cashFlowLog.negate();
        }
        cashFlowLogList.add(cashFlowKey, cashFlowLog);
    }
    
    /**
     * 获取结转本期损益的现金流量项目
     * <p>根据核算组织以及系统配置的预制现金流量项目校验并获取有效的预置现金流量项目</p>
     * @return
     */
    protected static DynamicObject getProfitItem(long orgId) {
    	// The cache lasts for the thread. Null lookups are stored as well, so containsKey stops an
    	// org with no item from being queried again.
    	Map<Long,DynamicObject> profitMap = (Map<Long,DynamicObject>)ThreadCache.get(VCH_CASH_PROFITITEM);
    	if(null == profitMap) {
    		profitMap = new HashMap<>();
    		DynamicObject profitItem = loadProfitItem(orgId);
    		profitMap.put(orgId, profitItem);
    		ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
    		return profitItem;
    	}
    	if(profitMap.containsKey(orgId)) return profitMap.get(orgId);
    	DynamicObject profitItem = loadProfitItem(orgId);
		profitMap.put(orgId, profitItem);
		ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
		return profitItem;
    }

	private static DynamicObject loadProfitItem(long orgId) {
		// Limits gl_cashflowitem to base data visible to the org, then takes the single record
		// whose isprefit is "1".
		QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
		DynamicObject profitItem = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", new QFilter[]{new QFilter("isprefit", "=", "1"),fid});
		return profitItem;
	}

	/**
     * 持久化 balance+cashflow log
     * 
     * @param voucherAction
     *            the operate action
     */
    public static void storeLog(String voucherAction, List<LocalCurrencyConfigVO> localCurList) {
        // Writes both lists held in the thread cache. Cashflow rows go through
        // CashflowLogCal.storeCashflowLog, not this class's method. It then drops the two lists
        // and three ThreadCacheKey entries, but keeps the submit ids, book sets and profit items.
        LogList balLogList = (LogList) ThreadCache.get(VCH_BAL_DATA);
        storeBalanceLog(balLogList, voucherAction, localCurList);
        LogList cashFlowLogList = (LogList) ThreadCache.get(VCH_CASH_DATA);
        CashflowLogCal cal = new CashflowLogCal();
        cal.storeCashflowLog(cashFlowLogList, voucherAction);
        ThreadCache.remove(VCH_BAL_DATA);
        ThreadCache.remove(VCH_CASH_DATA);
        ThreadCache.remove(ThreadCacheKey.buildAccAccountKey());
        ThreadCache.remove(ThreadCacheKey.buildBizDateChangeKey());
        ThreadCache.remove(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey());
    }
    
    protected static void storeBalanceLog(LogList balLogList, String voucherAction,
                                          List<LocalCurrencyConfigVO> localCurList) {
        if (balLogList == null || balLogList.isEmpty()) {
            return;
        }

        // Write-off fields are filled only when real-time write-off is on and the thread has a
        // non-empty account set.
        if (BillParamService.isEnableRealTimeWriteOff()) {
            Set<Long> curAccountSet = (Set)ThreadCache.get(ThreadCacheKey.buildAccAccountKey());
            if (Objects.nonNull(curAccountSet) && curAccountSet.size() > 0) {
                balLogAttributeComplement(balLogList, curAccountSet);
            }
        }
        // Parameter rows can be empty when every log is skipped as zero, and then no SQL runs.
        List<Object[]> newBalParams = getInsertBalParams(balLogList, voucherAction, localCurList);
        if (!newBalParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), getInsertBalLogSql(localCurList), newBalParams);
        }
    }

    /**
     * Sets the write-off fields on each log. Accounts missing from curAccountSet get acccalculated
     * "1". Pairs of account and assist group that ReciprocalUtils already maps get "0" and the
     * mapped group. All other logs are grouped by that pair. For example, logs (A,g1), (A,g1) and
     * (B,g2) with no mapping give two pairs and account ids {A,B}.
     */
    protected static void balLogAttributeComplement(LogList balLogList, Set<Long> curAccountSet) {
        Map<BalanceLogKey, BalanceLog> balMap = balLogList.getData();
        int logSize = balMap.size();
        Map<Pair<Long, Long>, List<BalanceLog>> logMap = new HashMap<>(logSize);
        Map<Pair<Long, Long>, Long> assgrpMap = ReciprocalUtils.getAssgrpMap();
        for (Map.Entry<BalanceLogKey, BalanceLog> entry : balMap.entrySet()) {
            BalanceLog balLog = entry.getValue();
            BalanceLogKey balKey = entry.getKey();
            if (!curAccountSet.contains(balKey.getAccountId())) {
                balLog.setAcccalculated("1");
                continue;
            }
            Pair<Long, Long> acctToAssgrp = Pair.of(balKey.getAccountId(), balKey.getAssgrpId());
            Long assgrpId = assgrpMap.get(acctToAssgrp);
            if (Objects.nonNull(assgrpId)) {
                balLog.setAcccalculated("0");
                balLog.setAccassgrp(assgrpId);
                continue;
            }
            // Grouping means each distinct pair is built and saved only once, however many logs
            // share it.
            logMap.computeIfAbsent(acctToAssgrp, x -> new ArrayList<>(8)).add(balLog);
        }
        int size = logMap.size();
        if (size > 0) {
            Set<Long> acctIds = new HashSet<>(size);
            List<Pair<Long, Long>> acctToAssgrpIdPair = new ArrayList<>(size);
            for (Pair<Long, Long> acctToAssgrp : logMap.keySet()) {
                acctIds.add(acctToAssgrp.getLeft());
                acctToAssgrpIdPair.add(acctToAssgrp);
            }
            Map<Long, List<String>> acctIdToFlexFields = ReciprocalUtils.acctIdToFlexFields(acctIds);
            Map<Pair<Long, Long>, Map<String, Object>> entireDataMap = UnAcccurrentUpdateUtil.buildCurrentAssgrp(acctToAssgrpIdPair, acctIdToFlexFields);
            // Saves each built flex value set and returns its id, keyed by the value map itself.
            Map<Map<String, Object>, Long> assgrpValueMap = FlexUtils.batchSaveFlexData(entireDataMap.values(), false);
            Long assgrpId;
            for (Map.Entry<Pair<Long, Long>, Map<String, Object>> entry : entireDataMap.entrySet()) {
                assgrpId = assgrpValueMap.get(entry.getValue());
                // Logs whose pair gets no positive id keep their acccalculated and accassgrp
                // unchanged.
                if (Objects.nonNull(assgrpId) && assgrpId > 0L) {
                    List<BalanceLog> logs = logMap.get(entry.getKey());
                    if (Objects.nonNull(logs)) {
                        for (BalanceLog balanceLog : logs) {
                            balanceLog.setAcccalculated("0");
                            balanceLog.setAccassgrp(assgrpId);
                        }
                    }
                }

            }
        }
    }
    
    /**
     * Used for the early flush in addCashflowLog; it skips null or empty lists.
     */
    protected static void storeCashflowLog(LogList cashFlowLogList, String voucherAction) {
        if (cashFlowLogList == null || cashFlowLogList.isEmpty()) {
            return;
        }

        List<Object[]> newCashParams = getInsertCashflowParams(cashFlowLogList, voucherAction);
        if (!newCashParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), getInsertCashLogSql(), newCashParams);
            
        }
    }
    
    /**
     * With 2 comassists and 1 currency, mulLocalSize is 2 and dynParam(4) adds ",?,?,?,?" after
     * the 23 fixed placeholders.
     */
    private static String getInsertBalLogSql(List<LocalCurrencyConfigVO> localCurList) {
        int comassiSize = ComAssistTable.getMaxCommonAssistKeys().size();
        int mulLocalSize = localCurList.size() * 2;
        return String.format(insertBalLogSql, dynComassistField(comassiSize), dynMulLocalField(localCurList), dynParam(comassiSize + mulLocalSize));
    }
    
    /**
     * Adds ",debitColumn,creditColumn" for each currency in list order. getInsertBalParams adds
     * values in the same debit-then-credit order, so columns and values line up.
     */
    private static String dynMulLocalField(List<LocalCurrencyConfigVO> localCurList) {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> {
            MetaField debit = x.getBalanceLogField(MCT.DEBIT);
            MetaField credit = x.getBalanceLogField(MCT.CREDIT);
            sb.append(",").append(debit.getDbId()).append(",").append(credit.getDbId());
        });
        return sb.toString();
    }
    
    private static String getInsertCashLogSql() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        // Fills '#' and '@' in the cash template; with size 0 both become empty and the column
        // count still matches.
        return insertCashLogSql.replace("#", dynComassistField(size)).replace("@", dynParam(size));
    }
    
    /**
     * 动态设置核算维度字段
     * <p>你需要知道有多少个核算维度，依据已有业务逻辑，核算维度的名称只有 comassist+number 规则，因此直接构建</p>
     * @param size
     * @return <strong>请注意结尾会有一个逗号</strong>
     */
    private static String dynComassistField(int size) {
        // Size 2 gives "fcomassist1id,fcomassist2id,". The trailing comma lets the text sit
        // directly before FDEBITFOR or FAMOUNT, and size 0 gives an empty string.
        StringBuilder sb = new StringBuilder();
        for(int i = 1; i <= size; i++) {
            sb.append("fcomassist").append(i).append("id,");
        }
        return sb.toString();
    }
    
    /**
     * 参数列表
     * @param size
     * @return <strong>请注意开头就是一个逗号</strong>
     */
    private static String dynParam(int size) {
        // Size 3 gives ",?,?,?" and size 0 gives an empty string.
        StringBuilder sb = new StringBuilder();
        for(int i= 0; i < size; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
    
    /**
     * Key values must follow the column order from FVOUCHERID through the last comassist column,
     * and the code treats groupKey[0] as the voucher id. Ids are generated for every entry,
     * including ones skipped later.
     */
    private static List<Object[]> getInsertBalParams(LogList logList, String operate, List<LocalCurrencyConfigVO> localCurList) {
        List<Object[]> result = new ArrayList<>(logList.getData().size());
        Map<? extends Key, Log> balMap = logList.getData();
        // Every book is added to the set, including books whose logs are skipped as zero below.
        Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get(VCH_BAL_LOG_BOOK);
        if (bookSet == null) {
        	bookSet = new HashSet<>(1);
            ThreadCache.put(VCH_BAL_LOG_BOOK, bookSet);
        }
        Set<Long> bizDateChangeVchIds = (Set<Long>) ThreadCache.get(ThreadCacheKey.buildBizDateChangeKey());		//业务日期变更的凭证
        long[] balLogIds = DB.genLongIds("t_gl_balance_log", balMap.size());
        int balLogIdIndex = 0;
        for (Map.Entry<? extends Key, Log> entry : balMap.entrySet()) {
            BalanceLog balLog = (BalanceLog) entry.getValue();
            BalanceLogKey balKey = (BalanceLogKey) entry.getKey();
            bookSet.add(new BookKey(balKey));
            Long[] groupKey = balKey.getKeyValues();
            // A zero log is dropped only when a set of bizdate-changed vouchers exists and this
            // voucher is not in it. With no set, zero logs are still inserted.
            if (balLog.isZero() && Objects.nonNull(bizDateChangeVchIds) && !bizDateChangeVchIds.contains(groupKey[0])) {
            	continue;
            }
            int size = 11 + groupKey.length;
            List<Object> params = new ArrayList<>(size);
            
            // The index moves forward only for kept rows, so the id array is always long enough.
            long id = balLogIds[balLogIdIndex++];
            params.add(id);
            params.add(new Date());
            for (int i = 0; i < groupKey.length; i++) {
                params.add(groupKey[i]);
            }
            
            params.add(balLog.getDebitFor());
            params.add(balLog.getCreditFor());
            params.add(balLog.getDebitLocal());
            params.add(balLog.getCreditLocal());
            params.add(balLog.getDebitQty());
            params.add(balLog.getCreditQty());
            params.add(balLog.getCount());
            params.add(operate);
            // FCALCULATED always starts as false.
            params.add(false);
            params.add(balLog.getAccassgrp());
            params.add(balLog.getBizDate());
            params.add(balLog.getAcccalculated());
            // Currency values follow FACCCALCULATED, in the same order as the %2$s columns.
            for (LocalCurrencyConfigVO localCur : localCurList) {
                MetaField debit = localCur.getVoucherField(MCT.DEBIT);
                MetaField credit = localCur.getVoucherField(MCT.CREDIT);
                params.add(balLog.getMulLocalAmt(debit));
                params.add(balLog.getMulLocalAmt(credit));
            }
            
            result.add(params.toArray());
        }
        return result;
    }
    
    /**
     * Zero cashflow logs are always skipped here, and their books are not added to the set, unlike
     * the balance path.
     */
    private static List<Object[]> getInsertCashflowParams(LogList logList, String operate) {
        Map<? extends Key, Log> balMap = logList.getData();
        Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get(VCH_CASH_LOG_BOOK);
        if (bookSet == null) {
        	bookSet = new HashSet<>(1);
            ThreadCache.put(VCH_CASH_LOG_BOOK, bookSet);
        }
        
        List<Object[]> result = new ArrayList<>(balMap.size());
        long[] balLogIds = DB.genLongIds("t_gl_cashflow_log", balMap.size());
        int balLogIdIndex = 0;
        for (Map.Entry<? extends Key, Log> entry : balMap.entrySet()) {
            CashflowLog cashLog = (CashflowLog) entry.getValue();
            if(cashLog.isZero()) {
            	continue;
            }
            bookSet.add(new BookKey((CashflowLogKey) entry.getKey()));
            // Values must follow the column order FVOUCHERID through the last comassist, just
            // before FAMOUNT.
            Long[] groupKey = entry.getKey().getKeyValues();
            int size = 11 + groupKey.length;
            List<Object> params = new ArrayList<>(size);
            
            long id = balLogIds[balLogIdIndex++];
            params.add(id);
            params.add(new Date());
            for (int i = 0; i < groupKey.length; i++) {
                params.add(groupKey[i]);
            }
            
            params.add(cashLog.getAmount());
            params.add(cashLog.getCount());
            params.add(operate);
            params.add(false);
            
            result.add(params.toArray());
        }
        
        return result;
    }
    
    
    
    /**
     * Collects, for each org and book type, the set of comassist ids seen in each dimension
     * 1..size. For example, two rows of org 1 and book type 2 with comassist1 of 5 and 7 give
     * {1:{5,7}}. It uses up the DataSet's rows.
     */
    protected static Table<Long, Long, Map<Integer, Set<Long>>> collectComAssistData(DataSet dataSet,int size) {
        Table<Long, Long, Map<Integer, Set<Long>>> data = HashBasedTable.create();
        
        for (Row row : dataSet) {
            Long orgId = row.getLong("org");
            Long bookTypeId = row.getLong("booktype");
            Map<Integer, Set<Long>> value = data.get(orgId, bookTypeId);
            if (value == null) {
                value = new HashMap<>(2);
                data.put(orgId, bookTypeId, value);
            }
            
            for (int i = 1; i <= size; i++) {
                Set<Long> ids = value.computeIfAbsent(i, x -> new HashSet<>(16));
                ids.add(row.getLong("comassist" + i));
            }
        }
        
        return data;
    }
    
    /**
     * 凭证查询字段，分录字段以 entries 开头
     * <p>附加核算维度字段及各本位币的借贷字段</p>
     * @param localCurList
     * @return
     */
    protected static String getVoucherSelect(List<LocalCurrencyConfigVO> localCurList) {
        // Appends ",entries.comassistN comassistN" for each dimension, then each currency's debit
        // and credit fields under their meta id as alias. addBalLog reads the row by that meta id,
        // so the aliases must match.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        StringBuilder sb = new StringBuilder(VOUCHER_SELECT);
        if (size > 0) {
            for (int i = 1; i <= size; i++) {
                sb.append(getComSelField(i));
            }
            
        }
        
        for(LocalCurrencyConfigVO cur: localCurList) {
            Collection<MetaField> voucherFields = cur.getVoucherFields(MCT.DEBIT,MCT.CREDIT);
            voucherFields.forEach(x -> sb.append(",entries.").append(x.getMetaId()).append(" ").append(x.getMetaId()));
        }
        return sb.toString();
    }
    
    private static String getComSelField(int i) {
        // For i = 2 this gives ",entries.comassist2 comassist2".
        return String.format(",entries.comassist%1$s comassist%1$s",i);
    }
}

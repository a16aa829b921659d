/*
 * Builds balance and cash flow log records for vouchers, and its process check accepts only rows
 * whose entry id appears in a T_GL_VOUCHERENTRY primary key snapshot. addLog first gathers common
 * assist ids per org and book type into a ComassistContext. It then looks up each account's
 * account table and whether its type code is "4". For every entry it adds a balance log and main
 * and supplementary cash flow logs, plus a profit cash flow log for type "4" accounts on vouchers
 * whose source type is not "1". Log lists are stored and cleared once they pass 20000, and the
 * remainder goes to putToThreadCache.
 */
package kd.fi.gl.voucher.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.dao.DataSetAccessor;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.balcal.BalanceLog;
import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.ComassistContext;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.CashFlowItemHelper;

/**
 * 只处理主键快照中已有分录的余额与现金流量日志记录
 */
public class BigEntryBalanceLogRecord extends BalanceLogRecord{

    /**
     * Entry primary keys read from the snapshots; filled in the constructor and read by process.
     */
    private Set<Object> entryIds = new HashSet<>(100);

    public BigEntryBalanceLogRecord(Map<Long, DynamicObject> dataEntity) {
        super(dataEntity);
        // Runs after the superclass constructor and after this field's initializer, so the set
        // exists when it is filled.
        initSnapshotIds();
    }

    public final void initSnapshotIds() {
        vchs.values().stream().forEach(x -> {
            List<Object[]> objects =
                    x.getDataEntityState()
                            .getPkSnapshotSet()
                            .Snapshots
                            .stream()
                            .filter(y -> y.TableName.equalsIgnoreCase("T_GL_VOUCHERENTRY") && y.Oids != null)
                            .map(t -> t.Oids)
                            .collect(Collectors.toList());
            // The entry keys of all vouchers go into one set, so duplicates collapse.
            objects.forEach(obj -> entryIds.addAll(Arrays.asList(obj)));
        });
    }

    @Override
    protected boolean process(Row row) {
        // Returns false for a row whose entry id is in no snapshot; the match uses equals on the
        // Long read from the row.
        return entryIds.contains(row.getLong("entries.id"));
    }

    @Override
    public void addLog(String voucherAction) {
        // Only the exact action "submit" removes the vouchers' ids from submitIds.
        boolean isSubmit = "submit".equals(voucherAction);

        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        // With no common assist keys configured, an empty table is used and no comassist fields
        // are read.
        Table<Long, Long, Map<Integer, Set<Long>>> data = size > 0 ? collectComAssistData(size) : HashBasedTable.create();

        ComassistContext context = new ComassistContext();
        context.init(data);

        Set<Long> accountIds = new HashSet<>();
        // Account master ids from every entry are gathered first, so the accounts are read in one
        // query.
        vchs.values().forEach(vch -> {
            DynamicObjectCollection collection1 = vch.getDynamicObjectCollection("entries");
            for (Iterator iterator = collection1.iterator(); iterator.hasNext(); ) {
                DynamicObject entry1 = (DynamicObject) iterator.next();
                accountIds.add(entry1.getLong("account.masterid"));
            }
        });

        Map<Long, Tuple2<Long, Boolean>> accMap = getAccMap(accountIds);

        for (DynamicObject obj : this.vchs.values()) {
            if (isSubmit) {
                this.submitIds.remove(obj.getLong("id"));
            }

            // Resolved once per voucher and reused for all its entries.
            boolean cfOriEnable = this.cfOriEnable(obj);
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("entries");

            for (DynamicObject entry : collection) {
                Tuple2<Long, Boolean> accInfo = accMap.get(entry.getLong("account.masterid"));
                // negate is 1, so amounts keep their own sign; the account table comes from the
                // accMap lookup.
                addBalLog(1, this.balLogList, obj, entry, accInfo.t1, voucherAction, context);
                addCashflowLog(1, this.cashFlowLogList, obj, entry, accInfo.t1, voucherAction, context);
                // Vouchers with source type "1" never get the profit cash flow log, even on type
                // "4" accounts.
                boolean isProfitVch = "1".equals(obj.getString("sourcetype"));
                if (!isProfitVch && Boolean.TRUE.equals(accInfo.t2)) {
                    // The profit log is added only when permitDesignCashflow allows it for the
                    // voucher's book and period.
                    if (CashFlowItemHelper.permitDesignCashflow(obj.getLong(GLField.id_("book")), obj.getLong(GLField.id_("period")))) {
                        // Profit amount is credit minus debit, e.g. debit 100 and credit 0 give
                        // -100. The original-currency amount stays zero unless original-currency
                        // cash flow is enabled for the voucher.
                        BigDecimal profitAmt = entry.getBigDecimal("creditlocal").subtract(entry.getBigDecimal("debitlocal"));
                        BigDecimal profitAmtFor = cfOriEnable ? entry.getBigDecimal("creditori").subtract(entry.getBigDecimal("debitori")) : BigDecimal.ZERO;
                        addProfitCashflowLog(obj, entry, this.cashFlowLogList, 1, profitAmt, profitAmtFor, accInfo.t1, context);
                    }
                }
            }
        }

        // Logs still under the 20000 threshold are handed on here.
        putToThreadCache();
    }

    protected Map<Long, Tuple2<Long, Boolean>> getAccMap(Set<Long> accountIds) {
        Map<Long, Tuple2<Long, Boolean>> accMap = new HashMap<>();
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", accountIds);
        // Each found account id maps to its account table and a flag that is true only when the
        // account type code is "4"; ids not returned get no entry.
        DataSetAccessor.forEachRow("BigEntryBalanceLogRecord.getAcctMap", "bd_accountview", "id,accounttable,accounttype.accounttype accttype", qFilters, null, -1, (row) -> {
            Long accounttable = row.getLong("accounttable");
            String accounttype = row.getString("accttype");
            accMap.put(row.getLong("id"), new Tuple2<>(accounttable, "4".equals(accounttype)));
        });

        return accMap;
    }

    private boolean cfOriEnable(DynamicObject obj) {
        ICashFlowOriginalCurrencyService cfOriginalCurrencyService = GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class);
        return cfOriginalCurrencyService.enableState(obj.getLong("org.id"), obj.getLong("booktype.id"), obj.getLong("period.id"));
    }

    protected Table<Long, Long, Map<Integer, Set<Long>>> collectComAssistData(int size) {
        Table<Long, Long, Map<Integer, Set<Long>>> data = HashBasedTable.create();

        for (DynamicObject obj : vchs.values()) {
            Long orgId = obj.getLong("org_id");
            Long bookTypeId = obj.getLong("booktype_id");
            // One map per org and book type pair, shared by every voucher with that pair.
            Map<Integer, Set<Long>> value = data.get(orgId, bookTypeId);
            if (value == null) {
                value = new HashMap<>(2);
                data.put(orgId, bookTypeId, value);
            }
            // With size 2, each pair's map gets keys 1 and 2, holding the comassist1 and
            // comassist2 ids of all its vouchers' entries.
            for (int i = 1; i <= size; i++) {
                for (DynamicObject entry : obj.getDynamicObjectCollection("entries")) {
                    Set<Long> ids = value.computeIfAbsent(i, x -> new HashSet<>(16));
                    ids.add(entry.getLong(GLField.id_("comassist" + i)));
                }
            }
        }
        return data;
    }

    protected static void addCashflowLog(int negate, LogList cashFlowLogList, DynamicObject vch, DynamicObject entry, long acctTableId, String voucherAction, ComassistContext context) {
        Long mainCFId = entry.getLong(GLField.id_("maincfitem"));
        Long orgId = vch.getLong("org_id");
        Long bookTypeId = vch.getLong("booktype_id");
        // A main item id of 0 adds no main log; the main log keys on maincfassgrp, while the
        // supplementary log below uses 0.
        if (mainCFId > 0) {
            CashflowLogKey cashFlowKey = new CashflowLogKey(vch, entry, entry.getLong("maincfitem.masterid"),
                    entry.getLong(GLField.id_("maincfassgrp")), context.getComassistTable(orgId, bookTypeId));
            CashflowLog cashFlowLog = new CashflowLog();
            cashFlowLog.setAmount(entry.getBigDecimal("maincfamount"));
            cashFlowLog.setAmountFor(entry.getBigDecimal("maincforiamount"));
            cashFlowLog.setCount(1);
            // Only -1 reverses the amounts; any other value keeps them as they are.
            if (negate == -1) {
                cashFlowLog.negate();
            }

            cashFlowLogList.add(cashFlowKey, cashFlowLog);
        }

        Long suppCFId = entry.getLong(GLField.id_("suppcfitem"));
        if (suppCFId > 0) {
            CashflowLog cashFlowLog = new CashflowLog();
            cashFlowLog.setAmount(entry.getBigDecimal("suppcfamount"));
            cashFlowLog.setAmountFor(entry.getBigDecimal("suppcforiamount"));
            cashFlowLog.setCount(1);
            if (negate == -1) {
                cashFlowLog.negate();
            }

            cashFlowLogList.add(new CashflowLogKey(vch, entry, entry.getLong("suppcfitem.masterid"), 0L
                    , context.getComassistTable(orgId, bookTypeId)), cashFlowLog);
            // The size check runs only after a supplementary log is added, so main-item logs alone
            // can push the list past 20000 until then.
            if (cashFlowLogList.size() > MAX_LOG_ITEM_SIZE) {
                storeCashflowLog(cashFlowLogList, voucherAction);
                cashFlowLogList.clear();
            }
        }
    }

    protected static void addProfitCashflowLog(DynamicObject vch, DynamicObject entry
            , LogList cashFlowLogList, int negate, BigDecimal profitAmt, BigDecimal profitAmtFor, Long acctTableId, ComassistContext context) {
        Long orgId = vch.getLong(GLField.id_("org"));
        DynamicObject profitItem = getProfitItem(orgId);
        // An org without a profit item gets no profit log.
        if (profitItem == null) {
            return;
        }

        long profitItemId = profitItem.getLong("masterid");
        Long bookTypeId = vch.getLong(GLField.id_("booktype"));
        // Keyed by the profit item's master id with assist group 0.
        CashflowLogKey cashFlowKey = new CashflowLogKey(vch, entry, profitItemId, 0L,context.getComassistTable(orgId, bookTypeId));
        CashflowLog cashFlowLog = new CashflowLog();
        cashFlowLog.setAmount(profitAmt);
        cashFlowLog.setAmountFor(profitAmtFor);
        cashFlowLog.setCount(1);
        if (negate == -1) {
            cashFlowLog.negate();
        }

        cashFlowLogList.add(cashFlowKey, cashFlowLog);
    }

    protected void addBalLog(int negate, LogList balLogList, DynamicObject v, DynamicObject ve, long acctTableId, String voucherAction, ComassistContext context) {
        Long orgId = v.getLong(GLField.id_("org"));
        Long bookTypeId = v.getLong(GLField.id_("booktype"));
        BalanceLogKey balKey = new BalanceLogKey(v, ve, context.getComassistTable(orgId, bookTypeId));
        BalanceLog balLog = new BalanceLog();
        balLog.setCount(1);
        balLog.setDebitFor(ve.getBigDecimal("debitori"));
        balLog.setCreditFor(ve.getBigDecimal("creditori"));
        balLog.setDebitLocal(ve.getBigDecimal("debitlocal"));
        balLog.setCreditLocal(ve.getBigDecimal("creditlocal"));
        // Quantity is booked as debit when entrydc is "1", otherwise as credit.
        if ("1".equals(ve.getString("entrydc"))) {
            balLog.setDebitQty(ve.getBigDecimal("quantity"));
        } else {
            balLog.setCreditQty(ve.getBigDecimal("quantity"));
        }

        if (negate == -1) {
            balLog.negate();
        }

        // Each configured local currency adds the debit and credit amounts read from the entry
        // fields its metadata names.
        for (LocalCurrencyConfigVO localCur : this.localCurList) {
            Collection<MetaField> voucherFields = localCur.getVoucherFields(new MCT[]{MCT.DEBIT, MCT.CREDIT});
            for (MetaField field : voucherFields) {
                balLog.putMulLocalAmt(field, ve.getBigDecimal(field.getMetaId()));
            }
        }

        balLogList.add(balKey, balLog);
        // Past 20000 the list is stored with the voucher action and local currency configs, then
        // cleared.
        if (balLogList.size() > MAX_LOG_ITEM_SIZE) {
            storeBalanceLog(balLogList, voucherAction, this.localCurList);
            balLogList.clear();
        }
    }
}

/*
 * Base of the voucher operation plug-ins. An operation that names its voucher action
 * (getVoucherAction: submit, audit, post, unsubmit ...) gets the action's work done here: at the
 * start of its transaction the balance and cash-flow logs of the vouchers as stored (submitted or
 * audited) are taken out; at the end each voucher gets the status change of each of its logical
 * actions (getLogicVoucherActions, by default the action itself) through the IVoucherService that
 * getService picks, the vouchers are saved, the logs of those now submitted or audited are put in,
 * all logs are stored and folded into the balances of their books, and the index of unposted
 * vouchers is refreshed (a delete operation's vouchers, whose rows its own work removed, are
 * neither saved nor booked again). An operation without an action (save) gets none of this.
 * updateTempVoucherIndex and updateTempVoucherCFIndex refresh the base-data module's indexes of
 * unposted vouchers and of their cash-flow items for the given vouchers (id and org). getNewCfIds
 * reads, from the database, the cash-flow items (main and supplementary) that the entries of each
 * voucher name, with an empty set for a voucher whose entries name none.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.VoucherStatusService;
import kd.fi.gl.voucher.util.BalanceLogRecord;
import kd.fi.gl.voucher.util.BookKey;

public abstract class AbstractVoucherServicePlugIn extends AbstractOperationServicePlugIn {

    /** The voucher services by the keys the actions name. */
    private static final Map<String, IVoucherService> SERVICES = new HashMap<>();

    static {
        IVoucherService submit = new VoucherStatusService("billstatus", "B", "submitter", null);
        SERVICES.put("submit", submit);
        SERVICES.put("submitStandrad", submit);
        SERVICES.put("submitReverse", submit);
        SERVICES.put("audit", new VoucherStatusService("billstatus", "C", "auditor", "auditdate"));
        SERVICES.put("post", new VoucherStatusService("ispost", true, "poster", "posttime"));
        SERVICES.put("unsubmit", new VoucherStatusService("billstatus", "A", null, null));
        IVoucherService cancel = new VoucherStatusService("billstatus", "D", null, null);
        SERVICES.put("cancel", cancel);
        SERVICES.put("cancelReverse", cancel);
        IVoucherService antiCancel = new VoucherStatusService("billstatus", "B", null, null);
        SERVICES.put("anticancel", antiCancel);
        SERVICES.put("anticancelReverse", antiCancel);
        // A deleted voucher's rows go with the operation's own work; its status stays as it was.
        IVoucherService delete = voucher -> { };
        SERVICES.put("delete", delete);
        SERVICES.put("deleteReverse", delete);
        SERVICES.put("antiaudit", VoucherStatusService.undo("billstatus", "B", "auditor", "auditdate"));
        SERVICES.put("antipost", VoucherStatusService.undo("ispost", false, "poster", "posttime"));
        SERVICES.put("uncheck", VoucherStatusService.undo("ischeck", "b", "cashier", null));
    }

    /** The voucher action of this operation; null for an operation that changes no voucher status. */
    protected String getVoucherAction() {
        return null;
    }

    /** The actions this operation carries out on each voucher, in order. */
    protected String[] getLogicVoucherActions() {
        return new String[] {getVoucherAction()};
    }

    /** The service of this operation's action for the voucher. */
    public IVoucherService getService(DynamicObject voucher) {
        return getServiceImpl(getVoucherAction());
    }

    protected IVoucherService getServiceImpl(String key) {
        IVoucherService service = SERVICES.get(key);
        if (service == null) {
            throw new IllegalStateException("no voucher service for " + key);
        }
        return service;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (getVoucherAction() != null && e.getDataEntities().length > 0) {
            new BalanceLogRecord(byId(e.getDataEntities())).deductLog(getVoucherAction());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String action = getVoucherAction();
        DynamicObject[] vouchers = e.getDataEntities();
        if (action == null || vouchers.length == 0) {
            return;
        }
        for (DynamicObject voucher : vouchers) {
            for (String logicAction : getLogicVoucherActions()) {
                (action.equals(logicAction) ? getService(voucher) : getServiceImpl(logicAction)).execute(voucher);
            }
        }
        // The rows of a delete operation's vouchers are gone: they are neither saved nor booked again.
        boolean deleted = "delete".equals(operateMeta.get("type"));
        if (!deleted) {
            SaveServiceHelper.save(vouchers);
        }
        DynamicObject[] booked = Arrays.stream(vouchers).filter(v -> !deleted)
                .filter(v -> "B".equals(v.getString("billstatus")) || "C".equals(v.getString("billstatus")))
                .toArray(DynamicObject[]::new);
        if (booked.length > 0) {
            new BalanceLogRecord(byId(booked)).addLog(action);
        }
        BalanceLogRecord.storeLog(action, LocalCurrencyConfigService.queryEnableCurrencies());
        calculate(BalanceLogRecord.VCH_BAL_LOG_BOOK, "gl_balance_log");
        calculate(BalanceLogRecord.VCH_CASH_LOG_BOOK, "gl_cashflow_log");
        updateTempVoucherIndex(vouchers);
    }

    private static Map<Long, DynamicObject> byId(DynamicObject[] vouchers) {
        Map<Long, DynamicObject> byId = new LinkedHashMap<>(vouchers.length);
        for (DynamicObject v : vouchers) {
            byId.put(v.getLong("id"), v);
        }
        return byId;
    }

    /** Folds the stored logs into the balances of each book and period they fell in. */
    @SuppressWarnings("unchecked")
    private static void calculate(String bookKeys, String logEntity) {
        Set<BookKey> books = (Set<BookKey>) ThreadCache.get(bookKeys);
        ThreadCache.remove(bookKeys);
        if (books != null) {
            for (BookKey book : books) {
                CalculatorCFs.calculator(book.getOrgId(), book.getBookTypeId(), book.getPeriodId(), logEntity, false);
            }
        }
    }

    public static void updateTempVoucherIndex(DynamicObject[] vouchers) {
        if (vouchers == null || vouchers.length == 0) {
            return;
        }
        Map<Long, Long> vId2orgId = new HashMap<>(vouchers.length);
        for (DynamicObject v : vouchers) {
            vId2orgId.put(v.getLong("id"), v.getLong("org_id"));
        }
        TempVoucherService.updateOrInsert(vId2orgId.keySet(), vId2orgId);
    }

    public static void updateTempVoucherCFIndex(DynamicObject[] vouchers) {
        if (vouchers == null || vouchers.length == 0) {
            return;
        }
        Map<Long, Long> vId2orgId = new HashMap<>(vouchers.length);
        for (DynamicObject v : vouchers) {
            vId2orgId.put(v.getLong("id"), v.getLong("org_id"));
        }
        TempVoucherCFService.updateOrInsert(vId2orgId.keySet(), vId2orgId, getNewCfIds(vId2orgId.keySet()));
    }

    public static Map<Long, Set<Long>> getNewCfIds(Set<Long> voucherIds) {
        Map<Long, Set<Long>> result = new HashMap<>(voucherIds.size());
        for (Long id : voucherIds) {
            result.put(id, new HashSet<>(4));
        }
        if (voucherIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id, entries.maincfitem maincfitem, entries.suppcfitem suppcfitem",
                new QFilter("id", "in", voucherIds).toArray())) {
            Set<Long> items = result.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4));
            if (row.getLong("maincfitem") != 0L) {
                items.add(row.getLong("maincfitem"));
            }
            if (row.getLong("suppcfitem") != 0L) {
                items.add(row.getLong("suppcfitem"));
            }
        }
        return result;
    }
}

/*
 * The batch-wide state of one submit validation run (VoucherSubmitValidator): the operation's
 * voucher options, the validator's caches of accounts, cash-flow items, periods and open periods,
 * and per-org or per-book caches filled on first use (account tables with their common assists,
 * org parameters, the cash-flow local-setting start). The account-version maps are shared by all
 * vouchers of the batch, and the accounts with reconciliation (accheck) seen in the batch are
 * recorded in the thread cache (ThreadCacheKey.buildAccAccountKey), where the balance logs of the
 * same operation read them.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.IdDynCacheWrapper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.voucher.option.VoucherOption;

public class VoucherContext extends Context {
    private final VoucherOption voucherOption;
    private final IdDynCacheWrapper<AccountWrapper> accCache;
    private final IdDynCacheWrapper<CfMainItemWrapper> cfMainItemCache;
    private final IdDynCache periodDynCache;
    private final MapCache<String, List<Long>> openedPeriodCache;
    private final DynamicObjectType vchDynType;
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final MapCache<String, ComAssistTable> accTableCache = new MapCache<>(new HashMap<>(2), key -> {
        Tuple<Long, Long> orgIdBookTypeId = OrgBookTypeUtil.getOrgIdBookTypeIdTupleByGroupKey(key);
        return ComAssistTable.load(orgIdBookTypeId.item1, orgIdBookTypeId.item2);
    });
    private final MapCache<Long, Boolean> amountNonMustInputConfigCache =
            new MapCache<>(new HashMap<>(2), orgId -> SystemParamHelper.getBooleanParam("amountnonmustinput", orgId, false));
    private final MapCache<Long, String> cashFlowValidateConfigCache =
            new MapCache<>(new HashMap<>(2), orgId -> String.valueOf(SystemParamHelper.getObjectParam("cashflowvalidate", orgId)));
    /** Per org: whether it sets its cash flow locally, and from which date. */
    private final Map<Long, Tuple<Boolean, Date>> orgLocalSetCache = new HashMap<>(2);
    private Map<String, DynamicObject> accountVersionUpdateCache;
    private final Map<String, DynamicObject> flexValueUpdateCache = new HashMap<>(2);
    /** The thread's set of account-current accounts, which the balance logs of this operation read (BalanceLogRecord). */
    private final Set<Long> currentAccounts = ThreadCache.get(ThreadCacheKey.buildAccAccountKey(), () -> new HashSet<>(2));

    public VoucherContext(VoucherOption voucherOption, IdDynCacheWrapper<AccountWrapper> accCache,
            IdDynCacheWrapper<CfMainItemWrapper> cfMainItemCache, IdDynCache periodDynCache,
            MapCache<String, List<Long>> openedPeriodCache, DynamicObjectType vchDynType, Set<Long> orgIds) {
        this.voucherOption = voucherOption;
        this.accCache = accCache;
        this.cfMainItemCache = cfMainItemCache;
        this.periodDynCache = periodDynCache;
        this.openedPeriodCache = openedPeriodCache;
        this.vchDynType = vchDynType;
        for (Long orgId : orgIds) {
            // A start date on or before the booked date means local setting; no start: never.
            Date start = CashflowLocalSetUtil.getLocalSetStart(orgId);
            orgLocalSetCache.put(orgId, new Tuple<>(start != null, start == null ? new Date(Long.MAX_VALUE) : start));
        }
    }

    public VoucherOption getVoucherOption() {
        return voucherOption;
    }

    public IdDynCacheWrapper<AccountWrapper> getAccCache() {
        return accCache;
    }

    public IdDynCacheWrapper<CfMainItemWrapper> getCfMainItemCache() {
        return cfMainItemCache;
    }

    public IdDynCache getPeriodDynCache() {
        return periodDynCache;
    }

    public MapCache<String, List<Long>> getOpenedPeriodCache() {
        return openedPeriodCache;
    }

    public MapCache<String, ComAssistTable> getAccTableCache() {
        return accTableCache;
    }

    public MapCache<Long, Boolean> getAmountNonMustInputConfigCache() {
        return amountNonMustInputConfigCache;
    }

    public MapCache<Long, String> getCashFlowValidateConfigCache() {
        return cashFlowValidateConfigCache;
    }

    public Map<Long, Tuple<Boolean, Date>> getOrgLocalSetCache() {
        return orgLocalSetCache;
    }

    public DynamicObjectType getVchDynType() {
        return vchDynType;
    }

    public SimpleDateFormat getSimpleDateFormat() {
        return simpleDateFormat;
    }

    public Map<String, DynamicObject> getAccountVersionUpdateCache() {
        return accountVersionUpdateCache;
    }

    public void setAccountVersionUpdateCache(Map<String, DynamicObject> accountVersionUpdateCache) {
        this.accountVersionUpdateCache = accountVersionUpdateCache;
    }

    public Map<String, DynamicObject> getFlexValueUpdateCache() {
        return flexValueUpdateCache;
    }

    /** Marks the options too, so the steps after validation know a reconciliation account came by. */
    public void setExistsCurrentAccount(boolean existsCurrentAccount) {
        if (existsCurrentAccount) {
            voucherOption.markExistsCurrentAccount();
        }
    }

    public void addCurrentAccount(long masterId) {
        currentAccounts.add(masterId);
    }
}

/*
 * Checks rows that are about to end reciprocal balance initialization, and attaches an error to
 * each row that must not finish. The org and book type come from the option variables "org" and
 * "bookstype". Each row's account is reloaded in one batch and kept in a map keyed by id. If the
 * account book has not ended initialization, no row is checked. Otherwise three passes run. The
 * first groups account master ids by period and collects flex fields. The second works out which
 * accounts need a balance carry-over and loads version info. The third runs the per-row checks,
 * ending with unposted carry-over vouchers and a comparison of the reciprocal balance with the
 * ledger balance.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 往来结束初始化校验类
 */
public class ReciprocalEndInitValidator extends AbstractValidator {

    /**
     * Holds the load timing and the debug traces, which are written only when DebugTrace is
     * enabled.
     */
    private static final Log logger = LogFactory.getLog(ReciprocalEndInitValidator.class);

    @Override
    public void validate() {
        // Both option variables must hold numeric text, because Long.parseLong throws
        // NumberFormatException on null or non-numeric values.
        long orgId = Long.parseLong(this.getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(this.getOption().getVariableValue("bookstype"));

        AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);

        ExtendedDataEntity[] dataEntities = this.dataEntities;

        // Row order is kept and a repeated account is added again; the map built below collapses
        // repeats by id.
        List<Long> accountIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = (DynamicObject) dataEntity.getValue("account");
            accountIds.add(account.getLong("id"));
        }

        long tick = System.currentTimeMillis();

        // The reloaded records supply the masterid, startdate, enddate, number and fullname values
        // that the later passes read, in place of each row's own account reference.
        DynamicObject[] accounts = BusinessDataServiceHelper.load(accountIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));

        Map<Long, DynamicObject> accountIdDynMap = new HashMap<>(32);
        Arrays.stream(accounts).forEach(account -> accountIdDynMap.put(account.getLong("id"), account));
        logger.info("endreciprocalinit query accounts cost:{}ms", System.currentTimeMillis() - tick);
        // 账簿未结束初始化时不做以下校验
        if (!accountBookInfo.isIsendinit()) {
            // Returning here leaves every row free of errors, so rows pass when the book is still
            // in initialization.
            return;
        }

        // Example: rows (A, p1), (B, p1) and (C, p2) give {p1: {A, B}, p2: {C}}, so the carry-over
        // check runs once per period rather than once per row.
        Map<Long, Set<Long>> periodAcctMIdsMap = new HashMap<>(8);
        // An account whose start date is any day other than 1900-01-01 counts as versioned, and
        // only these master ids are sent to the version-info query.
        Set<Long> versionAcctMIds = new HashSet<>(8);
        // Collects the union of all accounts' assist flex fields, so that the field-to-entry-id
        // conversion below is done once for the whole batch.
        Set<String> flexfields = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject account = (DynamicObject) dataEntity.getValue("account");
            account = accountIdDynMap.get(account.getLong("id"));
            DynamicObject pagePeriod = (DynamicObject) dataEntity.getValue("period");
            Long periodId = pagePeriod.getLong("id");
            periodAcctMIdsMap.computeIfAbsent(periodId, k -> new HashSet<>()).add(account.getLong("masterid"));
            Date startDate = account.getDate("startdate");
            // Formatting to yyyy-MM-dd compares only the calendar day, so the time of day in
            // startdate does not matter.
            if (!"1900-01-01".equals(DateUtils.formatString(startDate, "yyyy-MM-dd"))) {
                versionAcctMIds.add(account.getLong("masterid"));
            }
            flexfields.addAll(BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(account)));
        }

        //辅助核算项的名称 转entryId
        Map<String, String> flexfield2entryId = BalanceCarryOverUtils.flexFieldToEntryId(flexfields);

        List<Long> needCarryOverAccountMIds = new ArrayList<>(8);
        for (Map.Entry<Long, Set<Long>> entry : periodAcctMIdsMap.entrySet()) {
            Long periodId = entry.getKey();
            Set<Long> accountMIds = entry.getValue();
            // A fresh parameter object is built for each period; it carries the org, book type,
            // account table and that period.
            BalanceCarryOverParam param = new BalanceCarryOverParam();
            param.setOrg(orgId);
            param.setBookType(bookTypeId);
            param.setAccountTable(accountBookInfo.getAccountTableId());
            param.setPeriod(periodId);

            needCarryOverAccountMIds.addAll(BalanceCarryOverUtils.needBalanceCarryOverForAccheck(param, accountMIds));
        }
        IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
        Collection<ReciprocalAccountVo> reciprocalAccountVos = new HashSet<>(8);
        // Skips the service call when no account is versioned, which leaves the collection empty.
        if (!versionAcctMIds.isEmpty()) {
            reciprocalAccountVos.addAll(reciprocalService.queryAccountVersionInfos(accountBookInfo.getOrgId(), accountBookInfo.getAccountTableId(), 0L, versionAcctMIds));
        }
        // The branches are tried in order: no period, a period other than the current one, a
        // carry-over still needed, then the voucher and balance checks. Each row gets at most one
        // error.
        for (ExtendedDataEntity rowEntity : dataEntities) {
            DynamicObject pageAccount = (DynamicObject) rowEntity.getValue("account");
            DynamicObject account = accountIdDynMap.get(pageAccount.getLong("id"));
            Long accountMId = account.getLong("masterid");
            DynamicObject pagePeriod = (DynamicObject) rowEntity.getValue("period");
            Long periodId = pagePeriod.getLong("id");
            String number = account.getString("number");
            String fullName = account.getString("fullname");
            String accountShow = number + fullName;
            //启用初始化期间
            if (periodId == 0) {
                addErrorMessage(rowEntity, String.format(ResManager
                        .loadKDString("科目“%s”没有设置初始化期间，不能结束初始化。", "ReciprocalInitValidator_1", "fi-gl-opplugin",
                                new Object[0]), accountShow));
            } else if (periodId != accountBookInfo.getCurPeriodId()) {
                addErrorMessage(rowEntity, String.format(ResManager.loadKDString("科目“%s”初始化期间不是账簿当前期间，不能结束初始化。",
                        "ReciprocalInitValidator_2", "fi-gl-opplugin", new Object[0]), accountShow));
            } else if (needCarryOverAccountMIds.contains(accountMId)) {
                // Finds a period whose master-id set holds this account; HashMap key order is
                // unspecified, so if the account sits under several periods, any one of them may
                // be chosen. When none matches, the book's current period is used instead.
                Optional<Long> optional = periodAcctMIdsMap.keySet().stream().filter(longs -> periodAcctMIdsMap.get(longs).contains(accountMId)).findFirst();
                Long endInitPeriodId = optional.orElseGet(accountBookInfo::getCurPeriodId);
                DynamicObject endInitPeriodDyn = PeriodUtil.getPeriod(endInitPeriodId, "number");
                String accountNumber = account.getString("number");
                String msg = String.format(ResManager.loadKDString("科目%1$s已做过版本化，请先在结束初始化期间%2$s使用余额结转清单生成结转凭证，再结束往来余额初始化。",
                        "ReciprocalImportBalValidator_2", "fi-gl-opplugin", new Object[0]), accountNumber, endInitPeriodDyn.getString("number"));
                addErrorMessage(rowEntity, msg);
            } else {
                // Stays empty unless the current version adds assist items that the previous
                // version lacks.
                Set<Long> newAddAssistIds = new HashSet<>(8);
                Date startDate = account.getDate("startdate");
                Date endDate = account.getDate("enddate");
                if (DebugTrace.enable()) {
                    logger.info("ReciprocalEndInitValidator_startDate:{},endDate:{}", DateUtils.formatString(startDate, "yyyy-MM-dd"), DateUtils.formatString(endDate, "yyyy-MM-dd"));
                    logger.info("ReciprocalEndInitValidator_reciprocalAccountVos:{}", reciprocalAccountVos);
                }
                if (!"1900-01-01".equals(DateUtils.formatString(startDate, "yyyy-MM-dd"))) {
                    Set<ReciprocalAccountVo> accountVos = reciprocalAccountVos.stream().filter(x -> x.getMasterId().equals(accountMId)).collect(Collectors.toSet());
                    // The current version is the one whose interval matches the account's start
                    // and end dates exactly. The previous version is the one whose interval ends
                    // on this start date.
                    Optional<ReciprocalAccountVo> currentAccount = accountVos.stream().filter(x -> x.getDateInterval().item1.compareTo(startDate) == 0 && x.getDateInterval().item2.compareTo(endDate) == 0).findFirst();
                    Optional<ReciprocalAccountVo> preAccount = accountVos.stream().filter(x -> x.getDateInterval().item2.compareTo(startDate) == 0).findFirst();
                    if (currentAccount.isPresent() && preAccount.isPresent()) {
                        // This removal changes the assist set inside the shared version object in
                        // place. Example: current {1, 2, 3} minus previous {1, 2} leaves {3}. A
                        // later row with the same master id will see the reduced set.
                        currentAccount.get().getAssists().removeAll(preAccount.get().getAssists());
                        if (!currentAccount.get().getAssists().isEmpty()) {
                            newAddAssistIds = currentAccount.get().getAssists();
                        }
                    }
                }
                // 所有核算项Id转entryId
                Set<String> currFlexfields = BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(account));
                // Looks up each of this account's fields in the batch map; a field missing from
                // that map is stored with a null entry id.
                Map<String, String> currFlexfield2entryId = new HashMap<>(8);
                for (String currFlexfield : currFlexfields) {
                    currFlexfield2entryId.put(currFlexfield, flexfield2entryId.get(currFlexfield));
                }
                List<String> treeAssists = BalanceCarryOverUtils.getTreeAssists(currFlexfield2entryId);
                if (DebugTrace.enable()) {
                    logger.info("ReciprocalEndInitValidator_treeAssists:{}, newAddAssistIds:{}", treeAssists, newAddAssistIds);
                }
                // 新增树形核算项或者有树形核算项才走查询凭证信息逻辑
                if (!treeAssists.isEmpty() || !newAddAssistIds.isEmpty()) {
                    // Maps every flex field to an empty set, so the assist filter places no value
                    // restriction on any field.
                    Map<String, Set<Object>> flexValueMap = currFlexfields.stream().collect(Collectors.toMap(x -> x, x -> Collections.emptySet()));
                    List<AssistFilterEntry> assistFilterEntries = FlexUtils.loadAssistFilterInfo(flexValueMap);
                    // 查询当期结转凭证
                    DataSet vchEntryDataSet = ReciprocalInitUtils.queryCarryOverVch(accountBookInfo, account, assistFilterEntries, periodId, null, flexfield2entryId, treeAssists);
                    // Printing the DataSet runs only under debug trace, so it costs nothing in
                    // normal runs.
                    if (DebugTrace.enable()) {
                        logger.info("======ReciprocalInitUtils_CarryOver_vchEntryDataSet2:{}", DataSetHelper.printDataSet(vchEntryDataSet));
                    }
                    // Keeps only the voucher entries that are not posted; an account whose
                    // carry-over vouchers are all posted passes this check.
                    vchEntryDataSet = vchEntryDataSet.filter("ispost = false");
                    if (DebugTrace.enable()) {
                        logger.info("======ReciprocalInitUtils_CarryOver_vchEntryDataSet3:{}", DataSetHelper.printDataSet(vchEntryDataSet));
                    }
                    Set<String> unPostVchBillNos = new HashSet<>(8);
                    // Collecting bill numbers into a set removes repeats when one voucher has
                    // several entries.
                    vchEntryDataSet.forEach(x -> unPostVchBillNos.add(x.getString("billno")));
                    if (!unPostVchBillNos.isEmpty()) {
                        String accountNumber = account.getString("number");
                        // Produces text such as "V001,V002"; the order follows HashSet iteration
                        // and is therefore unspecified.
                        String billNoMsg = StringUtils.join(unPostVchBillNos, ",");
                        String msg = String.format(ResManager.loadKDString("%1$s科目的当期余额结转清单凭证：%2$s，未过账，请先过账后再结束往来余额初始化。",
                                "ReciprocalImportBalValidator_1", "fi-gl-opplugin", new Object[0]), accountNumber, billNoMsg);
                        addErrorMessage(rowEntity, msg);
                        // Skips the balance comparison, so a row with unposted vouchers reports
                        // only that error.
                        continue;
                    }
                }
                // 比较往来余额与总账余额
                TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
                // An empty message means the reciprocal balance agrees with the ledger balance;
                // any other text becomes the row's error.
                String compareMsg = transBalToReciUtil.compareBalanceWithReciprocal(account, periodId, accountBookInfo);
                if (!compareMsg.isEmpty()) {
                    addErrorMessage(rowEntity, compareMsg);
                }
            }

        }

    }
}

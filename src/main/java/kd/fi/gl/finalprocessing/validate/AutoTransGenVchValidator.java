/*
 * Checks an automatic-transfer scheme before vouchers are generated from it, as the
 * scheme-specific part of the base validator's flow: the base class loads the scheme and its
 * account book and then calls check, which returns error strings. check stops at the first problem
 * with the book, the scheme status, the chosen period, an existing saved voucher, or an entry's
 * account and its check items. After that it compares each entry's assistance-group dimensions
 * with its account's check-item dimensions and adds one error per mismatching entry. The two
 * private helpers build the two maps, keyed by entry row id, that hold those flex field names.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.book.OpenedPeriodService;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 生成凭证操作校验
 *
 */
public class AutoTransGenVchValidator extends FinalProcessingGenVchValidator {
    public AutoTransGenVchValidator(String org, String bookstype) {
        super(org, bookstype);
    }

    /**
     * Wraps the scheme record in an AutoTransScheme so the ending-processing service for automatic
     * transfer works on it.
     */
    @Override
    protected AbstractEndingProcessingService getEndingProcessService(final DynamicObject dataEntity) {
        return new AutoTransService(new AutoTransScheme(dataEntity));
    }

    /**
     * Returns an empty array when every check passes; each early check returns a one-element array
     * at once, so later checks only run on data that passed the earlier ones.
     */
    @Override
    public String[] check(final DynamicObject autoTransParam, final AccountBookInfo accountBookInfo) {
        final List<String> errList = new ArrayList<>();
        if (accountBookInfo == null) {
            errList.add(FinalProcessUtil.formatOrgBookMessage(autoTransParam, this.getBookFieldKey(),
                ResManager.loadKDString("生成凭证失败，未获取到相应的数据。", "AutoTransGenVchValidator_0", "fi-gl-opplugin", new Object[0])));
            return errList.toArray(new String[0]);
        }

        final String billStatus = autoTransParam.getString("billstatus");
        // A billstatus of D is rejected before any period or voucher query is made.
        if ("D".equals(billStatus)) {
            errList.add(FinalProcessUtil.formatOrgBookMessage(autoTransParam, this.getBookFieldKey(),
                ResManager.loadKDString("生成凭证失败，该方案已被禁用。", "AutoTransGenVchValidator_1", "fi-gl-opplugin", new Object[0])));
            return errList.toArray(new String[0]);
        }

        final long autoId = autoTransParam.getLong("id");
        // designperiod comes from the operation options and defaults to 0; any positive value is
        // taken as a period id chosen for this run, and a non-numeric value throws
        // NumberFormatException.
        final long designPeriod = Long.parseLong(this.getOption().getVariableValue("designperiod", "0"));
        if (designPeriod > 0) { // 不为0说明在指定期间操作
            final Set<Long> openedPeriodIds = new HashSet<>(
                OpenedPeriodService.getOpenedPeriodIds(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId()));
            final boolean closePeriod =
                GLUtil.isClosePeriod(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), designPeriod);

            // The chosen period is refused when GLUtil reports it closed for the book's org and
            // book type, or when its id is among the book's opened period ids; the message uses
            // the period name, or a generic label when bd_period has no record.
            if (closePeriod || openedPeriodIds.contains(designPeriod)) {
                final DynamicObject periodDyn =
                    BusinessDataServiceHelper.loadSingleFromCache(designPeriod, "bd_period", "name");
                final String periodName = Optional.ofNullable(periodDyn).map(x -> x.getString("name"))
                    .orElseGet(() -> ResManager.loadKDString("期间", "AutoTransGenVchValidator_8", "fi-gl-opplugin", new Object[0]));
                errList.add(
                    FinalProcessUtil.formatMessage(autoTransParam, this.getBookFieldKey(),
                        ResManager.loadKDString("“%1$s”已结账，请重新指定“期间”。", "AutoTransGenVchValidator_7", "fi-gl-opplugin", new Object[]{periodName})));
                return errList.toArray(new String[0]);
            }
        }
        // Without a chosen period, the book resolves the current period from specifiedPeriodId,
        // which the base validate sets from the openedperiod option before check runs.
        final long curPeriodId = designPeriod > 0 ? designPeriod : accountBookInfo.getCurPeriodId(specifiedPeriodId);
        // 已存在暂存凭证时不允许再生成
        final QFilter fautoId = new QFilter("srcentity", "=", autoId);
        final QFilter fperiod = new QFilter("period", "=", curPeriodId);
        // gl_voucherrelation links this scheme (srcentity) to the vouchers it produced
        // (targentity) in that period; only those voucher ids are then searched for billstatus A.
        final DynamicObjectCollection voucherIdsColl =
            QueryServiceHelper.query("gl_voucherrelation", "targentity", new QFilter[] {fautoId, fperiod});
        final List<Long> voucherIds = new ArrayList<>();
        for (DynamicObject dyn : voucherIdsColl) {
            voucherIds.add(dyn.getLong("targentity"));
        }
        final QFilter fvoucherIds = new QFilter("id", "in", voucherIds);
        if (QueryServiceHelper.exists("gl_voucher", fvoucherIds.and("billstatus", "=", "A").toArray())) {
            errList.add(FinalProcessUtil.formatOrgBookMessage(autoTransParam, this.getBookFieldKey(),
                ResManager.loadKDString("该方案已生成暂存凭证，请提交或删除暂存凭证，方可再生成凭证。", "AutoTransGenVchValidator_2", "fi-gl-opplugin", new Object[0])));
            return errList.toArray(new String[0]);
        }

        // Each entry must reference an account that still exists and is not disabled ("0"), and no
        // check item on that account may be disabled in bd_asstacttype; a check item id with no
        // bd_asstacttype record is skipped.
        final DynamicObjectCollection accts = autoTransParam.getDynamicObjectCollection("autotransentry");
        for (DynamicObject dynamicObject : accts) {
            final DynamicObject acct = dynamicObject.getDynamicObject("accountid");
            if (acct == null) {
                errList.add(FinalProcessUtil.formatOrgBookMessage(autoTransParam, this.getBookFieldKey(),
                    ResManager.loadKDString("生成凭证失败，自动转账的会计科目丢失，请重新编辑。", "AutoTransGenVchValidator_3", "fi-gl-opplugin", new Object[0])));
                return errList.toArray(new String[0]);
            }
            if ("0".equals(acct.getString("enable"))) {
                errList.add(FinalProcessUtil.formatOrgBookMessage(autoTransParam, this.getBookFieldKey(),
                    ResManager.loadKDString("生成凭证失败，自动转账表中引用了被禁用的会计科目。", "AutoTransGenVchValidator_4", "fi-gl-opplugin", new Object[0])));
                return errList.toArray(new String[0]);
            }
            final DynamicObjectCollection checkItemEntrys = acct.getDynamicObjectCollection("checkitementry");
            for (DynamicObject aEntry : checkItemEntrys) {
                // asstactitem_id is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException; every check item costs one query.
                final long itemId = Long.parseLong(aEntry.getString("asstactitem_id"));
                final DynamicObject item =
                    QueryServiceHelper.queryOne("bd_asstacttype", "enable", new QFilter("id", "=", itemId).toArray());
                if (item == null) {
                    continue;
                }
                final String itemEnable = item.getString("enable");
                if ("0".equals(itemEnable)) {
                    errList.add(FinalProcessUtil.formatOrgBookMessage(autoTransParam, this.getBookFieldKey(),
                        ResManager.loadKDString("生成凭证失败，引用的会计科目中存在被禁用的核算维度。", "AutoTransGenVchValidator_5", "fi-gl-opplugin", new Object[0])));
                    return errList.toArray(new String[0]);
                }
            }
        }
        // Reaching this point means every entry has a non-null account, which
        // getRowIdToAcctAssistTypes relies on when it reads checkitementry without a null check.
        final Set<String> rowIdSet = new HashSet<>(accts.size());
        for (DynamicObject dynamicObject : accts) {
            rowIdSet.add(dynamicObject.getString("autorowid"));
        }
        final Map<String, Set<String>> rowIdToAllAssistMap = this.queryAutoRowToAssisTypes(rowIdSet);
        final Map<String, Set<String>> rowIdToAcctAssistTypeMap = this.getRowIdToAcctAssistTypes(accts);

        for (DynamicObject row : accts) {
            final String autoRowId = row.getString("autorowid");
            final Set<String> assistTypeSet = rowIdToAllAssistMap.get(autoRowId);
            final Set<String> acctAssistTypeSet = rowIdToAcctAssistTypeMap.get(autoRowId);
            // An entry is flagged when it has an assistance group and its account's flex fields do
            // not cover all of the group's: group {A,B} with account {A} fails, group {A} with
            // account {A,B} passes, and an entry with no group is never flagged. Unlike the checks
            // above, every mismatching entry adds its own message naming the account number.
            if (!Objects.isNull(assistTypeSet)
                && (!Objects.nonNull(acctAssistTypeSet) || !acctAssistTypeSet.containsAll(assistTypeSet))) {
                errList.add(FinalProcessUtil.formatOrgBookMessage(autoTransParam, this.getBookFieldKey(),
                    ResManager.loadKDString("凭证生成失败，科目“%s”的“核算维度”与分录设置的“核算维度”不一致，请在方案中重新配置该科目的“核算维度”。", 
                    "AutoTransGenVchValidator_6", "fi-gl-opplugin", new Object[]{row.getString("accountid.number")})));
            }
        }
        return errList.toArray(new String[0]);
    }

    /**
     * Loads the assistance groups whose assgrprow is one of the given entry row ids and maps each
     * row id to the flex field names of that group's detail rows; if two groups share a row id,
     * the one iterated later replaces the other.
     */
    private Map<String, Set<String>> queryAutoRowToAssisTypes(final Set<String> autoRowIdSet) {
        final Map<Object, DynamicObject> rowToAssgrpMap = BusinessDataServiceHelper.loadFromCache(
                "gl_finalprocess_assgrp", new QFilter[] {new QFilter("assgrprow", "in", autoRowIdSet)});
        final Map<String, Set<String>> rowIdToAllAssistMap = new HashMap<>(rowToAssgrpMap.size());
        for (final DynamicObject assgrp : rowToAssgrpMap.values()) {
            final DynamicObjectCollection allAssistDyns = assgrp.getDynamicObjectCollection("entryentity");
            final Set<String> flexFieldSet = new HashSet<>(8);
            for (DynamicObject assistDyn : allAssistDyns) {
                flexFieldSet.add(assistDyn.getString("fieldname.flexfield"));
            }
            rowIdToAllAssistMap.put(assgrp.getString("assgrprow"), flexFieldSet);
        }
        return rowIdToAllAssistMap;
    }

    /**
     * Collects the check-item ids of every entry's account first, so bd_asstacttype is queried
     * once for all of them, then turns each entry's id set into flex field names. An id that the
     * query does not return adds null to that entry's set.
     */
    private Map<String, Set<String>> getRowIdToAcctAssistTypes(final DynamicObjectCollection autoTransRows) {
        final Map<String, Set<String>> rowIdToAllAssistMap = new HashMap<>(autoTransRows.size());
        final Map<String, Set<Long>> rowIdToAssistIdsMap = new HashMap<>(8);
        final Set<Long> allAssistIdSet = new HashSet<>(8);
        for (final DynamicObject autoTransRow : autoTransRows) {
            final DynamicObject account = autoTransRow.getDynamicObject("accountid");
            final DynamicObjectCollection assistDyns = account.getDynamicObjectCollection("checkitementry");
            final Set<Long> assistIdSet = new HashSet<>(8);
            for (DynamicObject assistDyn : assistDyns) {
                final long assistID = assistDyn.getLong("asstactitem_id");
                allAssistIdSet.add(assistID);
                assistIdSet.add(assistID);
            }
            rowIdToAssistIdsMap.put(autoTransRow.getString("autorowid"), assistIdSet);
        }

        final Map<Long, String> assistIdToFlexMap = new HashMap<>(allAssistIdSet.size());
        // try-with-resources closes the DataSet even when reading a row fails.
        try (final DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "id, flexfield",
                new QFilter[] {new QFilter("id", "in", allAssistIdSet)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                assistIdToFlexMap.put(row.getLong("id"), row.getString("flexfield"));
            }
        }

        for (final Map.Entry<String, Set<Long>> rowIdToAssistIdsEntry : rowIdToAssistIdsMap.entrySet()) {
            final Set<Long> assistIdSet = rowIdToAssistIdsEntry.getValue();
            final Set<String> flexFieldSet = new HashSet<>(assistIdSet.size());
            for (final Long assistId : assistIdSet) {
                flexFieldSet.add(assistIdToFlexMap.get(assistId));
            }
            rowIdToAllAssistMap.put(rowIdToAssistIdsEntry.getKey(), flexFieldSet);
        }

        return rowIdToAllAssistMap;
    }
}

/*
 * Checks, during voucher submit and audit, whether entries on cash-type accounts or on accounts
 * with accheck set would push a balance below zero. For each voucher whose org enables either
 * check, entries are folded into signed amounts keyed by account number, assgrp and currency
 * through setAccountInfo. The entries come either from the in-memory entries collection
 * (voucherFormPage) or from a per-row query. check then removes amounts this voucher already
 * stored at an earlier submit, and checkCashDificit compares the stored period balance plus the
 * voucher amount against zero, raising errors or warnings depending on org parameters. Vouchers
 * that pass are added to allCurAccountBalanceMap so later vouchers in the same batch are judged
 * against them, and validate must fill submittedPeriodIdMap before any check runs.
 */
package kd.fi.gl.voucher.validate;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.vo.CurAccountBalance;

/**
 * 提交和审核时判断累计余额透支的校验器
 *
 */
public class VoucherSubmitDeficitValidator extends VoucherSubmitValidator {

    // 用来保存校验失败或警告的错误放到该列表
    private List<ValidationErrorInfo> errorInfoList;

    /**
     * The caller owns the list; checkCashDificit appends to it the deferred submit-with-deficit
     * errors when not called from a form view.
     */
    public VoucherSubmitDeficitValidator(List<ValidationErrorInfo> errorInfos) {
        this.errorInfoList = errorInfos;
    }

    /**
     * Running totals, keyed as account&assgrp&currency, of vouchers in this batch that passed
     * check; checkCashDificit adds them to the stored balance so each later voucher sees the
     * earlier ones. In both the query path and voucherFormPage amounts for a repeated key are
     * summed.
     */
    private Map<String, CurAccountBalance> allCurAccountBalanceMap = new HashMap<>(16);

    /**
     * Voucher id to the period id currently stored in the database, rebuilt on each validate call
     * and read by deductSubmittedAmount; it only holds ids collected into ids.
     */
    private Map<Long, Long> submittedPeriodIdMap;

    @Override
    public void validate() {

        // 检查出错的数据
        HashSet<Integer> errorDataIndexs = getValidateContext().getValidateResults().getErrorDataIndexs();
        // 按凭证汇总的分录数据
        Map<Long, LinkedHashMap<String, CurAccountBalance>> loadedVch = new LinkedHashMap<>(16);
        // 建立id和数据索引的关联
        Map<Long, ExtendedDataEntity> idAndIndex = new HashMap<>(dataEntities.length);
        // Collects only vouchers that no earlier validator has failed, that were loaded from the
        // database, and whose org enables at least one of the two checks; unsaved vouchers reach
        // the check only through voucherFormPage.
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            if (!errorDataIndexs.contains(i) && dataEntities[i].getDataEntity().getDataEntityState().getFromDatabase()) {
                DynamicObject v = dataEntities[i].getDataEntity();
                Long orgId = v.getLong("org_id");
                if (doCashCheck(orgId) || doCurrentCheck(orgId)) {
                    ids.add(v.getLong("id"));
                    idAndIndex.put(v.getLong("id"), dataEntities[i]);
                }
            }
        }

        submittedPeriodIdMap = new HashMap<>(dataEntities.length);
        try (DataSet dataSet = ((IVoucherQueryService) GLServiceFactory.getService(IVoucherQueryService.class))
                .queryByIds(new HashSet<>(ids), null, "id,period", null)) {
            dataSet.forEach(
                    (x -> {
                        // Column 0 is the id and column 1 the stored period, matching the
                        // "id,period" field list.
                        submittedPeriodIdMap.put(x.getLong(0), x.getLong(1));
                    })
            );
        }

        // With no qualifying ids every voucher is treated as unsaved form data and checked from
        // its in-memory entries.
        if (ids.size() > 0) {
            // The first entity's type decides for the whole batch: if it has an entries collection
            // all vouchers are read from memory, otherwise entries are loaded row by row.
            if (dataEntities[0].getDataEntity().getDynamicObjectType().getProperty("entries") != null) {
                // 存在凭证表单页面数据
                voucherFormPage(errorDataIndexs);
            } else {
                try (DataSet ds = VoucherSubmitQueryUtil.query(ids, "id,entries.seq")) {
                    // index is the 1-based position of the entry within its voucher; it restarts
                    // at 1 whenever a new id appears, so rows of one voucher are expected to
                    // arrive together.
                    int index = 1;
                    for (Row row : ds) {
                        Long id = row.getLong("id");
                        ExtendedDataEntity entity = idAndIndex.get(id);
                        // 判断是否现金科目和核算项余额判断
                        long acctId = row.getLong("entries.account");
                        // The account comes from the cache by id; its cash and accheck flags
                        // decide which deficit tags the balance gets.
                        AccountWrapper acct = (AccountWrapper) getAccCache().get(acctId);

                        boolean isCash = false;
                        boolean isRec = false;

                        if (acct.isCash()) {
                            isCash = true;
                        }
                        if (acct.isAccheck()) {
                            isRec = true;
                        }

                        // A voucher seen before adds to its existing map; a new one gets a fresh
                        // map, is reset to index 1 and is registered in loadedVch.
                        if (loadedVch.containsKey(id)) {
                            setAccountInfo(row.getLong("entries.assgrp"), row.getBigDecimal("entries.debitori"), row.getBigDecimal("entries.creditori"), acct.getNumber(), acct.getDc(), row.getLong("entries.currency"), entity, isCash, isRec, loadedVch.get(id), index);
                        } else {
                            index = 1;
                            LinkedHashMap<String, CurAccountBalance> curAccountBalanceMap = new LinkedHashMap<>(16);
                            setAccountInfo(row.getLong("entries.assgrp"), row.getBigDecimal("entries.debitori"), row.getBigDecimal("entries.creditori"), acct.getNumber(), acct.getDc(), row.getLong("entries.currency"), entity, isCash, isRec, curAccountBalanceMap, index);
                            loadedVch.put(id, curAccountBalanceMap);
                        }
                        index++;
                    }
                }
                // Each voucher is checked on its own map; only those that pass are merged into the
                // shared totals, summing amounts for keys already present so the next voucher's
                // check includes them.
                for (Map.Entry<Long, LinkedHashMap<String, CurAccountBalance>> entry : loadedVch.entrySet()) {
                    LinkedHashMap<String, CurAccountBalance> curAccountBalanceMap = entry.getValue();
                    if (check(curAccountBalanceMap, false)) {
                        addToBatchTotals(curAccountBalanceMap);
                    }
                }
            }
        } else {
            // 查询不到数据，默认存在凭证分录表单页面的，数据未保存到数据库校验的
            voucherFormPage(errorDataIndexs);
        }
    }

    /**
     * 凭证表单页面的校验
     *
     * @param errorDataIndexs
     */
    private void voucherFormPage(HashSet<Integer> errorDataIndexs) {
        // Unlike the query path, this loop also visits vouchers not yet saved, re-testing the org
        // parameters for each one.
        for (int i = 0; i < dataEntities.length; i++) {
            if (!errorDataIndexs.contains(i)) {
                DynamicObject dynamicObject = dataEntities[i].getDataEntity();
                Long orgId = dynamicObject.getLong("org_id");
                if (doCashCheck(orgId) || doCurrentCheck(orgId)) {
                    DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entries");
                    LinkedHashMap<String, CurAccountBalance> curAccountBalanceMap = new LinkedHashMap<>(entries.size());
                    // The entry sequence passed on is j + 1, so messages quote 1-based positions.
                    for (int j = 0; j < entries.size(); j++) {
                        DynamicObject dyn = (DynamicObject) entries.get(j);
                        // 判断是否现金科目和核算项余额判断
                        boolean isCash = false;
                        boolean isRec = false;
                        DynamicObject acct = (DynamicObject) dyn.get("account");
                        if (GLUtil.isCashAcct(acct)) {
                            isCash = true;
                        }
                        if (acct.getBoolean("accheck")) {
                            isRec = true;
                        }
                        setAccountInfo(dyn.getLong("assgrp.id"), (BigDecimal) dyn.get("debitori"),
                                (BigDecimal) dyn.get("creditori"), acct.getString("number"), acct.getString("dc"),
                                dyn.getLong("currency.id"), dataEntities[i], isCash, isRec, curAccountBalanceMap, j + 1);
                    }
                    // Only a voucher that passes contributes its amounts to the shared totals used
                    // when later vouchers are checked.
                    if (check(curAccountBalanceMap, true)) {
                        addToBatchTotals(curAccountBalanceMap);
                    }
                }
            }
        }
    }

    /**
     * Adds a passing voucher's amounts to allCurAccountBalanceMap, summing those of keys already
     * present.
     */
    private void addToBatchTotals(Map<String, CurAccountBalance> curAccountBalanceMap) {
        for (Map.Entry<String, CurAccountBalance> cabMap : curAccountBalanceMap.entrySet()) {
            if (allCurAccountBalanceMap.containsKey(cabMap.getKey())) {
                CurAccountBalance cab = allCurAccountBalanceMap.get(cabMap.getKey());
                BigDecimal ampunt = cab.getAmount().add(cabMap.getValue().getAmount());
                cab.setAmount(ampunt);
            } else {
                allCurAccountBalanceMap.put(cabMap.getKey(), cabMap.getValue());
            }
        }
    }

    /**
     * 校验是否满足条件
     *
     * @param curAccountBalanceMap
     */
    private boolean check(Map<String, CurAccountBalance> curAccountBalanceMap, boolean isFromPage) {
        // 表示是否由表单页面传递进来，需与表单视图操作参数联合判断
        isFromPage = isFromPage && Boolean.parseBoolean(getOption().getVariableValue("bos_fromFormViewOp", Boolean.FALSE.toString()));

        // Stays true when no balance carries a tag for an enabled check, so such vouchers pass
        // without a balance query.
        boolean result = true;
        // 缓存需要校验的科目
        Set<String> accountNumbers = new HashSet<>();
        // 获取基础信息
        CurAccountBalance curAccountBalance = curAccountBalanceMap.values().iterator().next();
        // All balances in the map belong to one voucher, so the first supplies org, book type and
        // period; an empty map would make iterator().next() throw.
        DynamicObject dyn = curAccountBalance.getEntity().getDataEntity();
        long orgId = dyn.getLong("org_id");
        long bookTypeId = dyn.getLong("booktype.id");
        DynamicObject period = dyn.getDynamicObject("period");
        long periodId = period.getLong("id");
        // The period's account table id is needed by the balance query in checkCashDificit.
        long curAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);

        // 如果是已经提交过的单据，现在对其审核，需要先把value值减去以前保存的值。
        deductSubmittedAmount(curAccountBalance.getEntity(), curAccountBalanceMap);

        // Collects account numbers only where a balance's tag matches a check the org enables, so
        // a cash account is skipped when checkdeficit is off.
        for (Map.Entry<String, CurAccountBalance> cabMap : curAccountBalanceMap.entrySet()) {
            CurAccountBalance cab = cabMap.getValue();
            // 过滤需要做判断的相关类型的科目
            if (doCashCheck(orgId) && cab.getType().contains("checkdeficit")) {
                accountNumbers.add(cab.getAccNumber());
            }
            if (doCurrentCheck(orgId) && cab.getType().contains("currentdeficit")) {
                accountNumbers.add(cab.getAccNumber());
            }
        }

        if (accountNumbers.size() > 0) {
            result = checkCashDificit(orgId, bookTypeId, periodId, curAccountTableId, accountNumbers, curAccountBalanceMap, isFromPage);
        }
        return result;
    }


    /**
     * 缓存需要校验的账户信息
     *
     * @param assgrp
     * @param debitOri
     * @param creditOri
     * @param acctNumber
     * @param dc
     * @param currency
     * @param entity
     * @param isCash
     * @param isRec
     * @param curAccountBalanceMap
     */
    private void setAccountInfo(Long assgrp, BigDecimal debitOri, BigDecimal creditOri, String acctNumber, String dc, Long currency,
                                ExtendedDataEntity entity, boolean isCash, boolean isRec, Map<String, CurAccountBalance> curAccountBalanceMap, int index) {
        BigDecimal amount;
        CurAccountBalance curAccountBalance = new CurAccountBalance();
        // For example account 1001 with assgrp 0 and currency 1 gives the key 1001&0&1; entries
        // sharing all three are summed into one balance.
        String key = acctNumber + "&" + assgrp + "&" + currency;
        // 1.获取本期最新值
        if (debitOri.compareTo(BigDecimal.ZERO) != 0) {
            // The amount is positive when the entry moves in the account's normal direction: on a
            // dc "1" account a debit of 100 gives +100 and a credit of 50 gives -50; on a dc "-1"
            // account a credit of 80 gives +80. A non-zero debit means the credit is ignored.
            amount = "1".equals(dc) ? debitOri : debitOri.negate();
        } else {
            amount = "-1".equals(dc) ? creditOri : creditOri.negate();
        }
        // 上次金额
        CurAccountBalance old = curAccountBalanceMap.get(key);
        // 下面才是真实叠加货币汇总
        if (old == null) {
            // 表数据还没有该项
            curAccountBalance.setOrg(entity.getDataEntity().getLong("org_id"));
            curAccountBalance.setAccNumber(acctNumber);
            curAccountBalance.setAssgrp(assgrp);
            curAccountBalance.setCurrency(currency);
            curAccountBalance.setEntity(entity);
            curAccountBalance.setAmount(amount);
            List<Integer> list = new ArrayList<>();
            list.add(index);
            curAccountBalance.setIndexs(list);
            // Tags record which checks apply; both may be set when an account is cash and has
            // accheck.
            Set<String> set = new HashSet<>(1);
            if (isCash) {
                set.add("checkdeficit");
            }
            if (isRec) {
                set.add("currentdeficit");
            }
            curAccountBalance.setType(set);
            curAccountBalanceMap.put(key, curAccountBalance);
        } else {
            // A repeated key adds the amount and records this entry's position; the tags from the
            // first entry are kept.
            CurAccountBalance oldAmount = curAccountBalanceMap.get(key);
            oldAmount.setAmount(oldAmount.getAmount().add(amount));
            // 存入最新的序号
            oldAmount.getIndexs().add(index);
            curAccountBalanceMap.put(key, oldAmount);
        }
    }

    /**
     * 扣减已经提交的金额
     *
     * @param dataEntity
     * @param curAccountBalanceMap
     */
    private void deductSubmittedAmount(ExtendedDataEntity dataEntity, Map<String, CurAccountBalance> curAccountBalanceMap) {
        DynamicObject v = dataEntity.getDataEntity();
        // Deduction happens only for status "B", a stored period is known, and the voucher's
        // current period is not earlier than the stored one.
        String billstatus = v.getString("billstatus");
        Long submittedPeriodId;

        // 已提交且当前期间不早于已提交期间时，扣减已提交的金额
        boolean isDeduct = billstatus.equals("B") &&
                (submittedPeriodId = submittedPeriodIdMap.get((Long) v.getPkValue())) != null &&
                dataEntity.getDataEntity().getLong("period.id") >= submittedPeriodId;

        if (isDeduct) {
            try (DataSet dataSet = ((IVoucherQueryService) GLServiceFactory.getService(IVoucherQueryService.class))
                    .queryByIds(Sets.newHashSet((Long) v.getPkValue()), null,
                            "entries.account.number,entries.assgrp,entries.currency,entries.account" +
                                    ".dc,entries.debitori,entries.creditori",
                            null)) {
                // Each stored entry with a matching key is subtracted so only the change counts;
                // on a dc "1" cash account a stored credit of 100 (-100) later raised to 150
                // (-150) leaves -150 - (-100) = -50.
                for (Row row : dataSet) {
                    String dbAccount = row.getString(0),
                            dc;
                    long dbAssGrpId = row.getLong(1),
                            dbCurrency = row.getLong(2);
                    String dbKey = dbAccount + "&" + dbAssGrpId + "&" + dbCurrency;

                    CurAccountBalance cab = curAccountBalanceMap.get(dbKey);
                    // Stored entries whose key no longer appears in the voucher are ignored.
                    if (cab != null) {
                        BigDecimal newAmount = cab.getAmount();
                        if (newAmount != null) {
                            BigDecimal dbAmount, debitOri = row.getBigDecimal(4), creditOri = row.getBigDecimal(5);
                            if (debitOri.compareTo(BigDecimal.ZERO) != 0) {
                                dc = row.getString(3);
                                dbAmount = "1".equals(dc) ? debitOri : debitOri.negate();
                            } else {
                                dc = row.getString(3);
                                dbAmount = "-1".equals(dc) ? creditOri : creditOri.negate();
                            }
                            cab.setAmount(newAmount.subtract(dbAmount));
                        }
                    }
                }
            }
        }
    }

    /**
     * 现金类科目余额校验
     * true : 表示校验正常通过
     * false : 表示校验异常，并已经将异常信息整合
     *
     * @param orgId
     * @param bookTypeId
     * @param periodId
     * @param curAccountTableId
     * @param acctNumbers
     * @param curAccountBalanceMap
     */
    private boolean checkCashDificit(long orgId, long bookTypeId, long periodId, long curAccountTableId, Set<String> acctNumbers, Map<String, CurAccountBalance> curAccountBalanceMap, boolean isFromPage) {
        // Only leaf account balances are read, and only for the account numbers that check
        // collected.
        QueryParam param = new QueryParam();
        param.setOnlyLeafAcctBal(true);
        param.setAccountFilter(new QFilter("number", "in", acctNumbers));
        BalanceQueryExecutor bq = BalanceQueryExecutor.getInstance();
        Map<String, BigDecimal> dbBalanceMap = new HashMap<>();
        // The start and end period are both periodId, so endfor is that period's closing balance.
        try (DataSet ds = bq.getBalance("account.number,account.dc,assgrp,endfor,currency",
                new Long[]{orgId}, bookTypeId, curAccountTableId, periodId, periodId, param)) {
            for (Row r : ds) {
                String key = r.getString("account.number") + "&" + r.getLong("assgrp") + "&" + r.getLong("currency");
                // Credit-normal balances are negated so the stored balance uses the same sign as
                // the amounts from setAccountInfo.
                BigDecimal endfor = "-1".equals(r.getString("account.dc")) ? r.getBigDecimal("endfor").negate() : r.getBigDecimal("endfor");
                // Keys already in the shared totals get the batch amounts added; keys only in this
                // voucher keep the stored balance; rows matching neither are dropped.
                if (allCurAccountBalanceMap.containsKey(key)) {
                    // 数据库余额需要添加上本次分录汇总
                    dbBalanceMap.put(key, endfor.add(allCurAccountBalanceMap.get(key).getAmount()));
                } else if (curAccountBalanceMap.containsKey(key)) {
                    // 数据库金额
                    dbBalanceMap.put(key, endfor);
                }
            }
        }

        List<ValidationErrorInfo> validationErrorInfos = new ArrayList<>(16);
        List<String> failEntries = new ArrayList<>(16);
        Boolean result = true;

        for (Map.Entry<String, CurAccountBalance> entry : curAccountBalanceMap.entrySet()) {
            CurAccountBalance cab = entry.getValue();
            BigDecimal dbBalance = dbBalanceMap.get(entry.getKey());
            // A balance fails only when the voucher's net amount is negative and either no stored
            // balance exists or stored plus amount is still negative: stored 200 with -300 gives
            // -100 and fails, with -150 gives 50 and passes. A positive net amount never fails.
            if (doCashCheck(orgId) && cab.getType().contains("checkdeficit") && cab.getAmount().compareTo(BigDecimal.ZERO) < 0 &&
                    (dbBalance == null || dbBalance.add(cab.getAmount()).compareTo(BigDecimal.ZERO) < 0)) {
                addMessage(cab.getEntity(), createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(), ResManager.loadKDString("现金类科目对应核算维度余额小于0。", "VoucherSubmitDeficitValidator_0", "fi-gl-opplugin")), ErrorLevel.Error);
                result = false;
            }

            if (doCurrentCheck(orgId) && cab.getType().contains("currentdeficit") && cab.getAmount().compareTo(BigDecimal.ZERO) < 0 &&
                    (dbBalance == null || dbBalance.add(cab.getAmount()).compareTo(BigDecimal.ZERO) < 0)) {
                // doCurrentCheck already proved the parameter is neither null nor "0"; "1" only
                // warns, "2" blocks, and any other value does nothing.
                String currentDeficit = (String) SystemParamHelper.getObjectParam("currentdeficit", orgId);
                switch (currentDeficit) {
                    case "1":
                        // From a form view the key is kept for a later warning; otherwise an
                        // Error-level info is built but result stays false only through other
                        // failures, so this case alone does not block.
                        if (isFromPage) {
                            failEntries.add(entry.getKey());
                        } else {
                            if (result) {
                                ExtendedDataEntity entity = cab.getEntity();
                                Object pkId = entity.getBillPkId();
                                int dataIndex = entity.getDataEntityIndex();
                                String tip = ResManager.loadKDString("往来类科目对应核算维度余额小于0。", "VoucherSubmitDeficitValidator_2", "fi-gl-opplugin");
                                String content = ResManager.loadKDString("%1$s: 提交成功，但%2$s。", "VoucherSubmitDeficitValidator_1", "fi-gl-opplugin",
                                        new Object[]{entity.getBillNo(), createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(), tip)});
                                ValidationErrorInfo info = new ValidationErrorInfo("",
                                        pkId, dataIndex, entity.getRowIndex(), "errorcode_001",
                                        ResManager.loadKDString("提交", "VoucherSubmitDeficitValidator_3", "fi-gl-opplugin"),
                                        content, ErrorLevel.Error);
                                info.setEntityKey(this.getEntityKey());
                                info.setSubRowIndex(entity.getSubRowIndex());
                                validationErrorInfos.add(info);
                            }
                        }
                        break;
                    case "2":
                        // Setting result false also stops the deferred "1" warnings from being
                        // emitted for this voucher.
                        addMessage(cab.getEntity(), createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(), ResManager.loadKDString("往来类科目对应核算维度余额 < 0。", "VoucherSubmitDeficitValidator_4", "fi-gl-opplugin"
                                )), ErrorLevel.Error);
                        result = false;
                        break;
                    default:
                        break;
                }
            }
        }

        // Deferred messages are released only when nothing blocked: a form view gets Warning
        // messages with the key "dificit", otherwise the built infos go to the caller's list.
        if (result) {
            if (isFromPage) {
                for (String failEntrieKey : failEntries) {
                    CurAccountBalance cab = curAccountBalanceMap.get(failEntrieKey);
                    addMessage(cab.getEntity(), "dificit", createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(), ResManager.loadKDString("往来类科目对应核算维度余额小于0。", "VoucherSubmitDeficitValidator_5", "fi-gl-opplugin")), ErrorLevel.Warning);
                }
            } else {
                errorInfoList.addAll(validationErrorInfos);
            }
        }

        return result;
    }

    /**
     * 是否需要检查透支
     * true：需要检查
     * false： 不需要检查
     *
     * @param orgId
     * @return
     */
    private boolean doCashCheck(Long orgId) {
        // The parameter defaults to false, so an org without it skips the cash check.
        return SystemParamHelper.getBooleanParam("checkdeficit", orgId, false);
    }

    /**
     * 是否需要检查往来类科目透支
     * true：需要检查
     * false： 不需要检查
     *
     * @param orgId
     * @return
     */

    private boolean doCurrentCheck(Long orgId) {
        Object currentControl = SystemParamHelper.getObjectParam("currentdeficit", orgId);

        // A missing parameter or "0" turns the check off; any other value turns it on.
        return currentControl != null
                && !"0".equals(currentControl);
    }

    protected String createEntryErrorMsg(List<Integer> entrySeq, String accountNumber, String errorMsg) {
        // Only the first entry position is reported, even when several entries were summed under
        // one key.
        return VoucherValidateMsgFormatter.get().createEntryErrorMsg(entrySeq.get(0), accountNumber, errorMsg);
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
        // Delegates unchanged to the parent, so messages follow the parent's handling.
        super.addMessage(dataEntity, content, errorLevel);
    }
}

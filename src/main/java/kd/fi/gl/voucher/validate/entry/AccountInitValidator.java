/*
 * Checks and prepares one voucher entry's account before the other entry checks run. On the entity
 * path, updateAccountVersion first swaps the entry's account, and its assist group, for the
 * version valid in the voucher's period. The account is then reloaded from the context's account
 * cache by the entry's account id. The entry is rejected if that account is not a leaf, if it is a
 * budget account on a book without budget accounting, or if a new API entry uses an account that
 * does not allow manual entry. The row overload runs the same checks on raw Row columns, without
 * version replacement. Reconciliation-checked accounts are recorded in the shared VoucherContext.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.CfMainItemWrapper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 凭证分录调整过后的校验:基于语义调整的预处理
 */
public class AccountInitValidator implements IVchEntryValidator {

    @Override
    public boolean cancelValidate(ValidateResult vchValidateResult) {
        // Returns true exactly when the given result is not a success, so any failure reported
        // here signals cancellation.
        return !vchValidateResult.isSuccess();
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                   VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        AccountWrapper account = vchEntryWrapper.getAccount();
        // A missing account must stop here, because updateAccountVersion reads fields from the
        // account wrapper straight away.
        if (account == null) {
            return result.setErrorMsg(ResManager.loadKDString("科目未填写", "AccountInitValidator_0",
                    GLApp.instance.oppluginModule()));
        }
        // Replacement must run before the cache lookup below, since it may put a different account
        // version on the entry and so change getAccId.
        Optional<String> error = updateAccountVersion(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        if (error.isPresent()) {
            return result.setErrorMsg(error.get());
        }

        //更新最新版本数据
        //info_account.id is versionid
        //info_account.masterid is id
        long versionAccountId = vchEntryWrapper.getAccId();
        // The cached wrapper, not the entry's own, drives the remaining checks and is written back
        // to the entry once they all pass.
        account = voucherContext.getAccCache().get(versionAccountId);

        if (!account.isLeaf()) {
            return result.setErrorMsg(ResManager.loadKDString("非明细级科目，不允许提交。", "AccountInitValidator_2",
                    GLApp.instance.oppluginModule()));
        }
        // Budget accounts are refused only when the book lacks budget accounting; a budget book
        // accepts both kinds.
        if (!vchExtDataEntityWrapper.isBudget() && account.isBudget()) {
            return result.setErrorMsg(ResManager.loadKDString("此账簿未开启预算会计，无法录入预算科目。", "VoucherSaveValidator_21",
                    GLApp.instance.oppluginModule()));
        }

        VoucherOption voucherOption = voucherContext.getVoucherOption();
        long entryId = vchEntryWrapper.getEntryId();
        // Only an entry with a positive id that was loaded from the database counts as an edit;
        // ids of zero or below are treated as new.
        boolean isEdit = entryId > 0 ? vchEntryWrapper.getDyn().getDataEntityState().getFromDatabase() : false;
        boolean isFromApi = RequestContext.get().getClient().equals("api");
        boolean ignoreManual = voucherOption.isIgnoreManual();
        // The manual-entry rule applies only to API requests for new entries, and the
        // ignore-manual voucher option switches it off.
        if (isFromApi && !isEdit && !ignoreManual && !account.getBoolean("ismanual")) {
            return result.setErrorMsg(ResManager.loadKDString("不支持手工录入，请重新选择。", "AccountInitValidator_3",
                    GLApp.instance.oppluginModule()));
        }

        //批量调整完之后，重新设置业务实体属性
        vchEntryWrapper.setAccount(account);
        CfMainItemWrapper cfMainItemWrapper =
                voucherContext.getCfMainItemCache().get(vchEntryWrapper.getCfMainItemId());
        vchEntryWrapper.setCfMainItem(cfMainItemWrapper);

        // begin 科目是否含有对账
        if (account.isAccheck()) {
            // Both the existence flag and the account's master id, not its version id, are
            // recorded in the shared context.
            voucherContext.setExistsCurrentAccount(true);
            voucherContext.addCurrentAccount(account.getMasterId());
        }
        // end
        return result;
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                   VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowWrapper,
                                   VoucherContext voucherContext) {
        // The entry wrapper takes precedence; the row is read only when no entry wrapper is given.
        if (vchEntryWrapper != null) {
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }
        ValidateResult result = ValidateResult.create();
        Row row = vchRowWrapper.getRow();
        // 第 7 列为科目 id
        long accId = row.getLong(7);
        // An account id of zero means the row has no account.
        if (accId == 0) {
            return result.setErrorMsg(ResManager.loadKDString("科目未填写", "AccountInitValidator_0",
                    GLApp.instance.oppluginModule()));
        }
        //高性能流程不考虑历史科目替换老分录也不考虑自定义科目转释义
        //更新最新版本数据
        AccountWrapper account = voucherContext.getAccCache().get(accId);
        if (!account.isLeaf()) {
            return result.setErrorMsg(ResManager.loadKDString("非明细级科目，不允许提交。", "AccountInitValidator_2",
                    GLApp.instance.oppluginModule()));
        }
        if (!vchExtDataEntityWrapper.isBudget() && account.isBudget()) {
            return result.setErrorMsg(ResManager.loadKDString("此账簿未开启预算会计，无法录入预算科目。", "VoucherSaveValidator_21",
                    GLApp.instance.oppluginModule()));
        }
        vchRowWrapper.setAccount(account);
        // 第 14 列为现金流量主表项目 id
        CfMainItemWrapper cfMainItemWrapper =
                voucherContext.getCfMainItemCache().get(row.getLong(14));
        vchRowWrapper.setCfMainItem(cfMainItemWrapper);
        // begin 科目是否含有对账
        if (account.isAccheck()) {
            // Unlike the entry path, only the master id is added here and the existence flag is
            // left unchanged.
            voucherContext.addCurrentAccount(account.getMasterId());
        }
        // end
        return result;
    }

    /**
     * Returns an error message only when the current-version account cannot be found, otherwise
     * empty. On replacement it overwrites the entry's "account" and "assgrp" objects in place.
     */
    private static Optional<String> updateAccountVersion(final VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                                         final VchEntryWrapper vchEntryWrapper, final VoucherContext voucherContext) {
        final DynWrapper account = vchEntryWrapper.getAccount();
        final long accountTableId = account.getLong("accounttable_id");

        final VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
        final boolean isReverse = vchDynWrapper.isReverse();
        final DynWrapper period = vchDynWrapper.getPeriod();
        final long orgId = vchDynWrapper.getOrgId();
        final long bookTypeId = vchDynWrapper.getBookTypeId();
        final long periodId = vchDynWrapper.getPeriodId();
        final long curAccountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId,
                periodId);//获取凭证所在期间的启用表id
        // True when the entry's account belongs to a different account table than the one enabled
        // for the voucher's org, book type and period.
        boolean isTableVersion = accountTableId != curAccountTableId;
        AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, account.getLong("masterid"),
                accountTableId, curAccountTableId, null, period.getDyn(),
                vchDynWrapper.getBookTypeId(), account.getDyn(), 0L);

        // The key is built from org, master id and period. A hit in the context map skips the
        // getCurVersionAccount lookup below.
        String accountKey = AccountRefUtils.getVersonKey(orgId, account.getLong("masterid"), periodId);
        Map<String, DynamicObject> accountReplaceMap = voucherContext.getAccountVersionUpdateCache();
        DynamicObject accountInfo = null;
        if (accountReplaceMap != null) {
            accountInfo = accountReplaceMap.get(accountKey);
        } else {
            // The map is created and stored on first use so that later entries in the same context
            // share it.
            accountReplaceMap = new HashMap(10);
            voucherContext.setAccountVersionUpdateCache(accountReplaceMap);
        }

        //反结转或者非跨期取当期会计账簿启用表，不存在课替换
        // 跨期，按照凭证日期落在有效期
        //结转凭证排除结转标识校验
        if (isTableVersion || (!isReverse && AccountRefUtils.checkDate(account.getDyn(), period.getDate("enddate"))
                && !vchExtDataEntityWrapper.isCarryOverVch())) {
            // Reaching here means either the account table differs, or the voucher is not a
            // reversal, checkDate holds for the period end date and it is not a carry-over
            // voucher.
            AssGrpDefaultVal tableVersonDefaultAssgrp = null;
            if(Objects.isNull(accountInfo)) {
				if (isTableVersion) {
					// Default assist values are taken only for a cross-table replacement with no
					// cached account; otherwise null is passed to getAssgrpReplace.
					tableVersonDefaultAssgrp = param.getAssgrpDefVal();
				}
				try {
					accountInfo = AccountRefUtils.getCurVersionAccount(param);
				} catch (KDBizException e) {
					// The error message shows the account number when it can be resolved and falls
					// back to the master id otherwise.
					Optional<String> accNumber = AccountRefUtils.getAccountNumber(param);
					Object accountNumber = accNumber.isPresent() ? accNumber.get()
							: account.getLong("masterid");
					// 该组织下找不到编码为：%s的科目数据。
					return Optional.of(String.format(
							ResManager.loadKDString("该组织下找不到编码为：%s的科目数据。", "AccountInitValidator_1",
									GLApp.instance.oppluginModule()),
							accountNumber));
				}
			}
            DynamicObject assgrpReplace = null;
            // The assist group is rebuilt only when both the old and the new account carry assist
            // dimensions; the entry's existing flex object is reused, or a new one is created.
            if (account.getBoolean("isassist") && accountInfo.getBoolean("isassist")) {
                assgrpReplace = vchEntryWrapper.getFlexObj() == null ? null :
                        (DynamicObject) vchEntryWrapper.getFlexObj().getDyn();
                if (assgrpReplace == null) {
                    assgrpReplace = AccountRefUtils.createNewFlex();
                }
                final Map<String, DynamicObject> assgrpReplaceMap = voucherContext.getFlexValueUpdateCache();
                AccountRefUtils.getAssgrpReplace(assgrpReplace, accountInfo, orgId,
                        account.getLong("masterid"), assgrpReplaceMap, tableVersonDefaultAssgrp,
                        vchDynWrapper.getPeriodId());
            }
            vchEntryWrapper.setDynamicObject("account", accountInfo);
            // If either account lacks assist dimensions, or the rebuilt group has id 0, the
            // entry's assist group is cleared rather than keeping the old account's group.
            if (assgrpReplace == null || assgrpReplace.getLong("id") == 0L) {
                vchEntryWrapper.setDynamicObject("assgrp", null);
            } else {
                vchEntryWrapper.setDynamicObject("assgrp", assgrpReplace);
            }
        }
        // Also reached when no replacement condition holds; in that case the entry is left
        // untouched.
        return Optional.empty();
    }

}

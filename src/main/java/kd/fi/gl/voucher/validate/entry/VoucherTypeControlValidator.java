/*
 * Checks a voucher's debit and credit account numbers against the control rules set for its
 * voucher type. validate first rejects vouchers with several entries on both sides when the type
 * forbids this. It then finds the control record for the org, the voucher type master and the
 * account table active in the voucher's period, and returns an empty result when none applies.
 * Each configured rule list is expanded by getUseAccount into leaf account numbers from
 * getAccountNum and intersected with the voucher's debit or credit number set, and the first
 * failing rule returns its message. Control lookups are cached per key and leaf numbers per
 * thread.
 */
package kd.fi.gl.voucher.validate.entry;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.wrap.DynWrapper;

/**
 * Has no fields, so all state comes from the wrapper, the context and the caches it reads.
 */
public class VoucherTypeControlValidator implements IVchEntriesSummaryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		final DynWrapper voucherType = vchExtDataEntityWrapper.getVchDynWrapper().getVoucherType();
		boolean isLimit = voucherType.getBoolean("islimitmultdc");
		// Both counts above one means many entries on each side: counts 2 and 3 fail when the type
		// is limited, while 1 and 5 pass.
		final int[] entryCountWithDc = vchExtDataEntityWrapper.getEntryCountWithDc();
		// 是否限制多借多贷,只允许存在一借多贷或一贷多借
		if (isLimit && entryCountWithDc[0] > 1 && entryCountWithDc[1] > 1) {
			return result.setErrorMsg(ResManager.loadKDString("当前凭证类型不支持生成多借多贷的凭证。",
					"VoucherTypeControlValidator_0", GLApp.instance.oppluginModule()));
		}
		// 当前期间启用科目表
		final long orgId = vchExtDataEntityWrapper.getOrgId();
		final long bookTypeId = vchExtDataEntityWrapper.getBookTypeId();
		final long periodId = vchExtDataEntityWrapper.getPeriodId();
		// The account table in use for this period decides both which control record applies and
		// which leaf accounts rules can expand to.
		final long curAccountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
		// 凭证类型控制
		final long voucherTypeMasterId = vchExtDataEntityWrapper.getVchDynWrapper().getVoucherTypeMasterId();
		DynamicObject controlInformation = loadControlInfo(orgId, voucherTypeMasterId, curAccountTableId);
		// No control on the voucher type or on a parent org means there is nothing to check.
		if (controlInformation == null) {
			return result;
		}
		// 按id重新加载控制信息
		DynamicObject conInf = BusinessDataServiceHelper.loadSingle(controlInformation.getLong("id"), EntityMetadataCache.getDataEntityType("gl_controlinformation"));
		DynamicObject accountTable = conInf.getDynamicObject("accounttable");
		// A control bound to a different account table, or to none, does not apply in this period.
		if (accountTable == null || accountTable.getLong("id") != curAccountTableId) {
			return result;
		}
		// 当前期间启用科目表的明细科目
		final List<String> numList = getAccountNum(orgId, curAccountTableId);
		// With no leaf accounts no rule can match, so the voucher fails outright rather than
		// passing every check.
		if (CollectionUtils.isEmpty(numList)) {
			return result.setErrorMsg(ResManager.loadKDString("当前组织无可使用科目。",
					"VoucherTypeControlValidator_1", GLApp.instance.oppluginModule()));
		}
		DynamicObjectCollection debitmustrecord = conInf.getDynamicObjectCollection("debitmustrecord");
		DynamicObjectCollection creditmustrecord = conInf.getDynamicObjectCollection("creditmustrecord");
		// 借方必无科目
		DynamicObjectCollection debitnotrecord = conInf.getDynamicObjectCollection("debitnotrecord");
		// 贷方必无科目
		DynamicObjectCollection creditnotrecord = conInf.getDynamicObjectCollection("creditnotrecord");
		// 借或贷方必有科目
		DynamicObjectCollection debitorcreditmustrecord = conInf.getDynamicObjectCollection("debitorcreditmustrecord");
		// 借和贷方必无科目
		DynamicObjectCollection debitandcreditnotrecord = conInf.getDynamicObjectCollection("debitandcreditnotrecord");

		// These sets hold the account numbers used on the voucher's debit and credit entries, and
		// the checks below compare rule expansions against them.
		Set<String> debitNumbers = vchExtDataEntityWrapper.getDebitAccNumSet();
		Set<String> creditNumbers = vchExtDataEntityWrapper.getCreditAccNumSet();
		// 借方必有科目 非空校验
		if (debitmustrecord != null && !debitmustrecord.isEmpty()) {
			List<String> debitmustUseAccounts = getUseAccount(debitmustrecord, numList);
			// Null means the rule rows carried no account number, so the rule is skipped. An
			// empty, non-null list (no leaf matches) makes a must-have rule fail and a must-not
			// rule pass.
			if (debitmustUseAccounts != null) {
				// 交集判断
				debitmustUseAccounts.retainAll(debitNumbers);
				if (debitmustUseAccounts.isEmpty()) {
					return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借方必有项。",
							"VoucherTypeControlValidator_2", GLApp.instance.oppluginModule()));
				}
			}
		}
		// 贷方必有科目 非空校验
		if (creditmustrecord != null && !creditmustrecord.isEmpty()) {
			List<String> creditmustUseAccounts = getUseAccount(creditmustrecord, numList);
			if (creditmustUseAccounts != null) {
				// 交集判断
				creditmustUseAccounts.retainAll(creditNumbers);
				if (creditmustUseAccounts.isEmpty()) {
					return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型贷方必有项。",
							"VoucherTypeControlValidator_3", GLApp.instance.oppluginModule()));
				}
			}
		}
		// 借方必无科目 非空校验
		if (debitnotrecord != null && !debitnotrecord.isEmpty()) {
			List<String> debitnotUseAccounts = getUseAccount(debitnotrecord, numList);
			if (debitnotUseAccounts != null) {
				// 交集判断
				debitnotUseAccounts.retainAll(debitNumbers);
				if (!debitnotUseAccounts.isEmpty()) {
					return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借方必无项。",
							"VoucherTypeControlValidator_4", GLApp.instance.oppluginModule()));
				}
			}
		}
		// 贷方必无科目 非空校验
		if (creditnotrecord != null && !creditnotrecord.isEmpty()) {
			List<String> creditnotUseAccounts = getUseAccount(creditnotrecord, numList);
			if (creditnotUseAccounts != null) {
				// 交集判断
				creditnotUseAccounts.retainAll(creditNumbers);
				if (!creditnotUseAccounts.isEmpty()) {
					return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型贷方必无项。",
							"VoucherTypeControlValidator_5", GLApp.instance.oppluginModule()));
				}
			}
		}
		// 借或贷方必有项 非空校验
		if (debitorcreditmustrecord != null && !debitorcreditmustrecord.isEmpty()) {
			List<String> debitUseAccounts = getUseAccount(debitorcreditmustrecord, numList);
			if (debitUseAccounts != null) {
				// Copied first because both sides narrow the same expansion. With expansion [1001,
				// 1002], debit {1001} and credit {1002}, the copy keeps 1002 and the original
				// keeps 1001, so the rule passes.
				List<String> creditUseAccounts = new ArrayList<>(debitUseAccounts);
				// 交集判断
				creditUseAccounts.retainAll(creditNumbers);
				debitUseAccounts.retainAll(debitNumbers);

				if (creditUseAccounts.isEmpty() && debitUseAccounts.isEmpty()) {
					return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借或贷必有项。",
							"VoucherTypeControlValidator_6", GLApp.instance.oppluginModule()));
				}
			}
		}
		// 借和贷方必无科目 非空校验
		if (debitandcreditnotrecord != null && !debitandcreditnotrecord.isEmpty()) {
			List<String> debitUseAccounts = getUseAccount(debitandcreditnotrecord, numList);
			if (debitUseAccounts != null) {
				List<String> creditUseAccounts = new ArrayList<>(debitUseAccounts);
				// 交集判断
				creditUseAccounts.retainAll(creditNumbers);
				debitUseAccounts.retainAll(debitNumbers);

				// Any expanded account found on either side breaks the rule.
				if (!creditUseAccounts.isEmpty() || !debitUseAccounts.isEmpty()) {
					return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借和贷必无项。",
							"VoucherTypeControlValidator_7", GLApp.instance.oppluginModule()));
				}
			}
		}

		return result;
	}

	/**
	 * The Optional wrapper lets the loader hand back a non-null value even when no control exists;
	 * orElse turns that back into null for the caller.
	 */
	private DynamicObject loadControlInfo(Long orgId, Long voucherTypeMasterId, Long accountTableId) {
		String key = CacheKey.getCacheKey(CacheKeyPrefix.VOUCHER_TYPE_CONTROL, orgId, voucherTypeMasterId, accountTableId);
		return (DynamicObject) ((Optional) LocalCacheHelper.getIfAbsent(key, Optional.class, () -> {
			// Looks up controls for every voucher type id sharing this master, first on the org
			// itself and then on its parents for this account table.
			List<Long> voucherTypeIds = GLUtil.getIdsByMasterId(voucherTypeMasterId);
			// 凭证类型控制
			DynamicObject controlInfoDyn = GLUtil.getControlMsg(orgId, voucherTypeIds);
			if (controlInfoDyn == null) {
				// 查询父级是否有控制
				controlInfoDyn = GLUtil.getParentsControl(orgId, voucherTypeIds, accountTableId);
			}
			return Optional.ofNullable(controlInfoDyn);
		})).orElse(null);
	}

	/**
	 * Expands configured accounts to the leaf numbers they prefix: configured 1002 matches leaves
	 * 100201 and 100202. A leaf under two configured numbers, such as 10 and 1002, is added twice,
	 * which does not change the retainAll and isEmpty checks.
	 */
	private List<String> getUseAccount(DynamicObjectCollection accounts, List<String> accNumList) {
		// 获取科目number
		List<String> accountNumList = accounts.stream().map(x -> x.getString("fbasedataid.number"))
				.filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		if (accountNumList.isEmpty()) {
			return null;
		}
		// 匹配可用科目
		List<String> matchAccNumList = new ArrayList<>(accNumList.size());
		for (String accNum : accountNumList) {
			for (String num : accNumList) {
				// 设置的科目可以多下级，匹配所有下级
				if (num.startsWith(accNum)) {
					matchAccNumList.add(num);
				}
			}
		}
		return matchAccNumList;
	}

	List<String> getAccountNum(long orgId, long accountTableId) {
		// Keyed by org and account table, so later vouchers for the same pair in the same thread
		// reuse the list instead of querying again.
		String cacheKey = "VoucherTypeControlValidator.getAccountNum_" + orgId + "_" + accountTableId; // 缓存当前组织科目编码
		return (List<String>) ThreadCache.get(cacheKey, () -> {
			IAccountQueryService service = (IAccountQueryService) BDGLServiceFactory.getService(IAccountQueryService.class);
			// Only leaf accounts are read, across the full version date range, so accounts from
			// earlier versions are included; try-with-resources closes the DataSet.
			try (DataSet dataSet = service.queryHistoryAccount("number", Lists.newArrayList(orgId), accountTableId,
					AccountVersionUtil.getInitBeginDate(), AccountVersionUtil.getEndDate(),
					Lists.newArrayList(new QFilter("isleaf", "=", "1")))) {
				// The LinkedHashSet drops a number that appears in several versions while keeping
				// the query order.
				Set<String> numbers = new LinkedHashSet<>();
				dataSet.forEach(row -> numbers.add(row.getString("number")));
				return new ArrayList<>(numbers);
			}
		});
	}

}

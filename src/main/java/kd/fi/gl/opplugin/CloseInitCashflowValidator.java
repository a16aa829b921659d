/*
 * Checks each book before cash-flow initialization ends. A first pass applies ordered per-book
 * checks; the first failure adds one message and skips the book. Only books that pass every check
 * reach the second pass, where CloseInitCashFlowValidateService checks the net cash increase for
 * all of them at once. Any imbalance adds error messages to the matching books and sets the
 * operation option variable netIncreaseImbalance to "true".
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.opplugin.closeinit.cashflow.CloseInitCashFlowValidateService;
import kd.fi.gl.util.GLUtil;

/**
 * 结束初始化校验器
 */
public class CloseInitCashflowValidator extends AbstractValidator {

	public static final Log logger = LogFactory.getLog(CloseInitCashflowValidator.class);

	/**
	 * Created once in the constructor and shared by every validate call of this instance.
	 */
	private CloseInitCashFlowValidateService closeInitCashFlowValidateService;

	public CloseInitCashflowValidator() {
		closeInitCashFlowValidateService = new CloseInitCashFlowValidateService();
	}

	@Override
	public void validate() {
		// 初步验证
		List<ExtendedDataEntity> successDatas = new ArrayList<>(this.dataEntities.length);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject book = dataEntity.getDataEntity();

			// api调用结束初始化只查看现金流量的权限
			if ("api".equals(RequestContext.get().getClient())
					&& !GLUtil.hasPermission("4730fc9f000005ae", book.getLong("org.id"), "gl_initcashflowitem")) {
				this.addMessage(dataEntity, ResManager.loadKDString("无“结束初始化”的功能权限，不能进行“现金流量初始化>结束初始化”操作，请联系管理员。",
						"CloseInitCashflowValidator_9", "fi-gl-opplugin", new Object[0]));
				continue;
			}

			ILocaleString orgName = book.getLocaleString("org.name");
			ILocaleString bookTypeName = book.getLocaleString("bookstype.name");
			// Each check ends with continue, so a book gets at most one preliminary message, and
			// the order of checks decides which one.
			if (!book.getBoolean("enable")) {
				this.addMessage(dataEntity,
						String.format(
								ResManager.loadKDString("【%s】该账簿已禁用，不能结束初始化。", "CloseInitCashflowValidator_0",
										"fi-gl-opplugin", new Object[0]),
								orgName.getLocaleValue()),
						ErrorLevel.Error);
				continue;
			}
			long cashflowPeriod = book.getLong(GLField.id_("cashinitperiod"));
			// A value of 0 means no cash-flow initialization period is set on the book.
			if (cashflowPeriod == 0L) {
				this.addMessage(dataEntity,
						String.format(
								ResManager.loadKDString("【%s】账簿未录入现金流量初始化期间，不能结束初始化。",
										"CloseInitCashflowValidator_2", "fi-gl-opplugin", new Object[0]),
								orgName.getLocaleValue()),
						ErrorLevel.Error);
				continue;
			}

			// The book's current period must still be the cash-flow init period.
			if (book.getLong(GLField.id_("curperiod")) != cashflowPeriod) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("“%1$s”“%2$s”的当前期间不是现金流量初始化期间，无法结束初始化。",
								"CloseInitCashflowValidator_8", "fi-gl-opplugin",
								new Object[] { orgName.getLocaleValue(),
										bookTypeName.getLocaleValue() }),
						ErrorLevel.Error);
				continue;
			}
			// Rejects a repeat run on a book whose flag saveInitFlag has already set.
			if (book.getBoolean("isendinitcashflow")) {
				this.addMessage(dataEntity,
						String.format(ResManager.loadKDString("【%s】已结束初始化，无需重复执行。",
								"CloseInitCashflowValidator_3", "fi-gl-opplugin", new Object[0]),
								orgName.getLocaleValue()),
						ErrorLevel.Error);
				continue;
			}

			// Account balance initialization must be ended before cash flow can be ended.
			if (!book.getBoolean("isendinit")) {
				this.addMessage(dataEntity,
						String.format(
								ResManager.loadKDString("【%s】科目余额初始化未结束。",
										"CloseInitCashflowValidator_4", "fi-gl-opplugin", new Object[0]),
								orgName.getLocaleValue()),
						ErrorLevel.Error);
				continue;
			}
			successDatas.add(dataEntity);

		}

		// Skips the service call when no book passed.
		if (successDatas.isEmpty()) {
			return;
		}

		// 校验现金净增加额
		Map<Long, ExtendedDataEntity> pkIdExtDynMap = successDatas.stream()
				.collect(Collectors.toMap(
						extDyn -> (Long) extDyn.getBillPkId(),
						extDyn -> extDyn
				));

		// A book can carry several messages, and each one becomes a separate error on that book.
		Multimap<Long, String> pkIdMsgMultimap = closeInitCashFlowValidateService.validateNetIncrease(pkIdExtDynMap.keySet());
		if (!pkIdMsgMultimap.isEmpty()) {
			// Sets the option variable "netIncreaseImbalance" so it can be read later in the
			// operation.
			getOption().setVariableValue("netIncreaseImbalance", Boolean.TRUE.toString());
			pkIdMsgMultimap.forEach((pkId, msg) -> this.addErrorMessage(pkIdExtDynMap.get(pkId), msg));
		}

	}
}

/*
 * Checks whether each account book may be reverted from finished initialization, adding an error
 * message for each failing rule. The first three rules form an else-if chain, so only the first
 * failure among a disabled book, a current period not at the start, or an already reverted book is
 * reported. Books that pass all three are also checked for finished cash-flow initialization. When
 * multi-tenancy is on and this is the main tenant, the revert is forwarded to the organization's
 * sub-tenant, whose initial balances are deleted when that succeeds.
 */
package kd.fi.gl.opplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.util.MulTenantUtil;

/**
 * 反初始化校验
 */
public class AntiCloseInitBalanceValidator extends AbstractValidator {

	/**
	 * Sub-tenant web API paths: the first reverts initialization, the second deletes initial
	 * balances by organization and book type number.
	 */
	private static final String URL = "/v2/gl/anticloseinit";
	private static final String DELETE = "/v2/gl/gl_initbalance/deleteByOB";

	private static final Log logger = LogFactory.getLog(AntiCloseInitBalanceValidator.class);

	@Override
	public void validate() {

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject book = dataEntity.getDataEntity();
			if (!book.getBoolean("enable")) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("账簿已禁用，不能反初始化。", "AntiCloseInitBalanceValidator_0", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
			} else if (!this.isBeginPeriod(book)) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("当前期间不等于初始期间，不能做反初始化操作。", "AntiCloseInitBalanceValidator_1", "fi-gl-opplugin",
								new Object[0]),
						ErrorLevel.Error);
			} else if (!book.getBoolean("isendinit")) {
				this.addMessage(dataEntity, ResManager.loadKDString("已反初始化，无需重复执行。", "AntiCloseInitBalanceValidator_2", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
			} else {
				// This error skips the sub-tenant call below, so the remote revert and
				// delete do not run for a book that already failed this check.
				if (book.getBoolean("isendinitcashflow")) {
					this.addMessage(dataEntity, ResManager.loadKDString("已结束现金流量初始化，不能反初始化。", "AntiCloseInitBalanceValidator_3",
							"fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
				} else if (MulTenantUtil.isOpenMulTenant() && MulTenantUtil.isMainTenant()) {
					long orgid = book.getLong("org_id");
					CtsyTenant ctsyTenant = MulTenantUtil.getCtsyTenant(orgid);
					if (ctsyTenant != null) {
						try {
							Map<String, Object> body = new HashMap<>();
							body.put("orgNum", Collections.singletonList(book.getString("org.number")));
							body.put("bookTypeNum", book.getString("bookstype.number"));
							Map<String, Object> antiInfo = (Map<String, Object>) CtsyApiDispatchServiceHelper.invokeWebApi(ctsyTenant.getTenantId(),
									String.valueOf(ctsyTenant.getAccountId()), URL, body, true);
							String msg = (String) antiInfo.get("message");
							// A null message yields true, so a response with status "false" but
							// no message reports failure. A message containing the
							// already-reverted text is treated as success.
							boolean unAntiSuccess = msg == null ? Boolean.TRUE
									: !msg.contains(ResManager.loadKDString("已反初始化，无需重复执行。", "AntiCloseInitBalanceValidator_5",
											"fi-gl-opplugin", new Object[0]));
							// Example: status "false" with a message that lacks the
							// already-reverted text reports failure and skips the delete.
							if (antiInfo.get("status").toString().equals("false") && unAntiSuccess) {
								logger.info("subtenant anticloseinitbalance info：{}", antiInfo);
								this.addMessage(dataEntity, ResManager.loadKDString("子租户反初始化失败。", "AntiCloseInitBalanceValidator_4",
										"fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
							} else {
								// 删除子租户该组织、账簿类型的初始化余额
								Map<String, Object> delbody = new HashMap<>();
								Map<String, Object> param = new HashMap<>();
								param.put("org_number", book.getString("org.number"));
								param.put("booktype_number", book.getString("bookstype.number"));
								delbody.put("data", param);
								CtsyApiDispatchServiceHelper.invokeWebApi(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()), DELETE,
										delbody, true);
							}
						} catch (Exception e) {
							// Any exception from either web call, including a response without a
							// status key, becomes the sub-tenant failure message instead of
							// propagating.
							logger.error("subtenant anticloseinitbalance failed:{}", e.getMessage());
							this.addMessage(dataEntity,
									ResManager.loadKDString("子租户反初始化失败。", "AntiCloseInitBalanceValidator_4", "fi-gl-opplugin",
											new Object[0]),
									ErrorLevel.Error);
						}

					}
				}
			}
		}

	}

	/**
	 * 如果账簿当前期间不等于启用期间，不能做反初始化操作
	 */
	private boolean isBeginPeriod(DynamicObject book) {
		// The check also passes when ClosePeriodUtils.isHistoryOpenedPeriod reports the start
		// period for this organization and book type, even if the current period has moved on.
		long curPeriod = book.getLong(AccountBook.id_("curperiod"));
		long startPeriod = book.getLong(AccountBook.id_("startperiod"));
		return ((curPeriod == startPeriod)
				|| ClosePeriodUtils.isHistoryOpenedPeriod(book.getLong(AccountBook.id_("org")), book.getLong(AccountBook.id_("bookstype")), startPeriod));
	}

}

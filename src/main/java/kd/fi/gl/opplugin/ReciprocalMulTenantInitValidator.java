/*
 * Rejects each data entity whose account book, resolved from the org and bookstype option
 * variables, is already closed for the entity's period. On the main tenant it asks the reciprocal
 * tenant bound to the org through a web API. On any other tenant it checks the close state
 * locally. The values tracked across the loop stop a repeat check for an org, book and period
 * already reported.
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulTenantUtil;

public class ReciprocalMulTenantInitValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Holds the org, book type and period numbers of the last pair found closed and its message,
		// so that the same pair and period is not checked again.
		String closedBooktypeNubmer = "";
		String closedOrgNubmer = "";
		String closedPeriodNumber = "";
		String closedMessage = "";
		RequestContext context = RequestContext.getOrCreate();
		// Only the local branch names this tenant in its message; the main-tenant branch names the
		// reciprocal tenant instead.
		String currentTenantName = MulTenantUtil.getTenantName(context.getTenantId(), String.valueOf(context.getAccountId()));
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject book = dataEntity.getDataEntity();
			// Org and book type come from the operation's options, not from the entity, so every
			// entity in the batch resolves to the same account book; a missing or non-numeric
			// value makes parseLong throw.
			Long orgId = Long.parseLong(getOption().getVariableValue("org"));
			Long bookType = Long.parseLong(getOption().getVariableValue("bookstype"));
			Long period = book.getLong("period.id");
			String periodName = book.getString("period.name");
			String periodNumber = book.getString("period.number");
			QFilter orgIdFilter = new QFilter("org", "=", orgId),
							bookTypeFilter = new QFilter("bookstype", "=", bookType);
			DynamicObject bookDyn = BusinessDataServiceHelper.loadSingleFromCache(
							"gl_accountbook",
							"org.name,org.number,bookstype.name,bookstype.number",
							new QFilter[] {orgIdFilter, bookTypeFilter});
			String orgName = bookDyn.getString("org.name");
			String orgNumber = bookDyn.getString("org.number");
			String booktypeNumber = bookDyn.getString("bookstype.number");
			String booktypeName = bookDyn.getString("bookstype.name");

			// Once a pair is recorded as closed for a period, later entities with the same pair
			// and period get the same message without a further check.
			if (Objects.equals(closedOrgNubmer, orgNumber) && Objects.equals(closedBooktypeNubmer, booktypeNumber)
					&& Objects.equals(closedPeriodNumber, periodNumber)) {
				this.addErrorMessage(dataEntity, closedMessage);
				continue;
			}

			if (MulTenantUtil.isMainTenant()) {
				CtsyTenant ctsyTenant = MulTenantUtil.getCtsyTenant(orgId);
				// An org with no bound reciprocal tenant is not checked, so no error is raised for
				// it.
				if (ctsyTenant != null) {
					Map<String, Object> body = new HashMap<>();
					body.put("orgNumber", orgNumber);
					body.put("bookTypeNumber", booktypeNumber);
					body.put("curPeriodNumber", periodNumber);
					
					Map<String, Object> apiResult = (Map) CtsyApiDispatchServiceHelper.invokeWebApi(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()), "/v2/gl/checkCloseState", body);

					// An error is added only when the call reports success in status and data is
					// true; a call that reports failure lets the entity pass.
					if ((boolean) apiResult.get("status")) {
						if ((boolean) apiResult.get("data")) {
							closedBooktypeNubmer = booktypeNumber;
							closedOrgNubmer = orgNumber;
							String tenantName = MulTenantUtil.getTenantName(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()));
							closedPeriodNumber = periodNumber;
							closedMessage = ResManager.loadKDString("租户（名称：%1$s）下的组织“%2$s”、账簿“%3$s”在“%4$s”已结账。为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。",
											"ClosePeriodValidator_0", GLApp.instance.oppluginModule(),
											new Object[] { tenantName, orgName, booktypeName, periodName });
							this.addErrorMessage(dataEntity, closedMessage);
						}
					}
				}
			} else {
				// The local check goes by ids, including the period id read from the entity
				// itself.
				boolean closeState = GLUtil.isClosePeriod(orgId, bookType, period);
				if (closeState) {
					closedBooktypeNubmer = booktypeNumber;
					closedOrgNubmer = orgNumber;
					closedPeriodNumber = periodNumber;
					closedMessage = ResManager.loadKDString("租户（名称：%1$s）下的组织“%2$s”、账簿“%3$s”在“%4$s”已结账。为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。",
									"ClosePeriodValidator_0", GLApp.instance.oppluginModule(),
									new Object[] { currentTenantName, orgName, booktypeName, periodName });
					this.addErrorMessage(dataEntity, closedMessage);
				}
			}
		}
	}
}

/*
 * Checks, before account books are initialized, that none of them sits in a period that has
 * already been closed, and flags each such book with an error naming the tenant, organization,
 * book type and period. On the main tenant, for an organization that MulTenantUtil maps to another
 * tenant, the close state is asked of that tenant through a web API call. Otherwise it is read
 * locally with GLUtil.isClosePeriod. The last organization and book type pair found closed is
 * remembered, so later entities with the same pair are skipped.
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
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulTenantUtil;

/**
 * 开始初始化账簿，多租户校验逻辑
 */
public class BalMulTenantInitValidator  extends AbstractValidator {

    @Override
    public void validate() {

        // Together with closedOrgNubmer, holds the organization and book type numbers of the most
        // recent book reported as closed; each new error overwrites them.
        String closedBooktypeNubmer = "";
        String closedOrgNubmer = "";

        RequestContext context = RequestContext.getOrCreate();
        // Resolved once before the loop and used only in messages from the local branch; the
        // remote branch looks up the other tenant's name instead.
        String currentTenantName = MulTenantUtil.getTenantName(context.getTenantId(), String.valueOf(context.getAccountId()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            Long orgId = book.getLong("org.id");
            Long period = book.getLong("startperiod.id");
            Long bookType = book.getLong("bookstype.id");

            String orgName = book.getString("org.name");
            String booktypeName = book.getString("bookstype.name");
            String periodName = book.getString("startperiod.name");

            String orgNumber = book.getString("org.number");
            String booktypeNumber = book.getString("bookstype.number");
            String periodNumber = book.getString("startperiod.number");
            // Only the single remembered pair is compared, so after a different pair is flagged, a
            // repeat of an earlier pair is checked again.
            if (Objects.equals(closedOrgNubmer, orgNumber) && Objects.equals(closedBooktypeNubmer, booktypeNumber)) {
                //相同组织、账簿已校验出结账时，不再重复校验。
                continue;
            }
            CtsyTenant ctsyTenant = MulTenantUtil.isMainTenant() ? MulTenantUtil.getCtsyTenant(orgId) : null;
            if (ctsyTenant != null) {
                Map<String, Object> body = new HashMap<>();

                body.put("orgNumber", orgNumber);
                body.put("bookTypeNumber", booktypeNumber);
                body.put("curPeriodNumber", periodNumber);

                // The remote check is keyed by numbers, not ids, because ids are not shared
                // between tenants.
                Map<String, Object> apiResult = (Map<String, Object>) CtsyApiDispatchServiceHelper.invokeWebApi(ctsyTenant.getTenantId(),
                    String.valueOf(ctsyTenant.getAccountId()), "/v2/gl/checkCloseState", body);

                // An error is added only when the call reports success and its data is true; a
                // failed call adds no error.
                if ((Boolean) apiResult.get("status")) {
                    boolean errorFlag = (Boolean) apiResult.get("data");
                    if (errorFlag) {
                        closedBooktypeNubmer = booktypeNumber;
                        closedOrgNubmer = orgNumber;

                        String tenantName = MulTenantUtil.getTenantName(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()));
                        addErrorMessage(dataEntity, ResManager.loadKDString("租户（名称：%1$s）下的组织“%2$s”、账簿“%3$s”在“%4$s”已结账。" +
                            "为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。", "ClosePeriodValidator_0",
                            GLApp.instance.oppluginModule(), tenantName, orgName, booktypeName, periodName));
                    }
                }
            } else {
                // Also taken on the main tenant when the organization has no mapped tenant.
                boolean closeState = GLUtil.isClosePeriod(orgId,bookType, period);
                if (closeState) {
                    closedBooktypeNubmer = booktypeNumber;
                    closedOrgNubmer = orgNumber;

                    addErrorMessage(dataEntity, ResManager.loadKDString("租户（名称：%1$s）下的组织“%2$s”、账簿“%3$s”在“%4$s”已结账。" +
                            "为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。", "ClosePeriodValidator_0",
                        GLApp.instance.oppluginModule(), currentTenantName, orgName, booktypeName, periodName));
                }
            }
        }
    }
}

/*
 * Blocks an operation on vouchers whose org, book type and period are already closed. In the main
 * tenant, each voucher's org is mapped to a linked tenant, and that tenant's checkCloseState web
 * API is asked. Otherwise GLUtil.isClosePeriod checks locally. The closed* variables hold the
 * last org, book type and period found closed and its message, so later vouchers with that
 * combination get the same message without a new check.
 */
package kd.fi.gl.voucher.validate;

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

public class VoucherClosePeriodValidator extends AbstractValidator {

    private static final String CHECKCLOSESTATE_URL = "/v2/gl/checkCloseState";

    @Override
    public void validate() {
        // They start as empty strings, so the remembered message is reused only after a closed
        // period has been recorded.
        String closedBooktypeNubmer = "";
        String closedOrgNubmer = "";
        String closedPeriodNumber = "";
        String closedMessage = "";
        RequestContext context = RequestContext.getOrCreate();
        // The local tenant name is resolved once and used only in the non-main-tenant message.
        String currentTenantName = MulTenantUtil.getTenantName(context.getTenantId(), String.valueOf(context.getAccountId()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            Long orgId = voucher.getLong("org.id");
            Long period = voucher.getLong("period.id");
            Long booktype = voucher.getLong("booktype.id");
            String orgName = voucher.getString("org.name");
            String booktypeName = voucher.getString("booktype.name");
            String periodName = voucher.getString("period.name");
            String orgNumber = voucher.getString("org.number");
            String booktypeNumber = voucher.getString("booktype.number");
            String periodNumber = voucher.getString("period.number");

            // A voucher with the remembered org, book type and period gets the remembered message
            // without a new check.
            if (Objects.equals(closedOrgNubmer, orgNumber) && Objects.equals(closedBooktypeNubmer, booktypeNumber)
                    && Objects.equals(closedPeriodNumber, periodNumber)) {
                this.addErrorMessage(dataEntity, closedMessage);
                continue;
            }

            if (MulTenantUtil.isMainTenant()) {
                // When no linked tenant is found for the org, nothing is checked for this voucher.
                CtsyTenant ctsyTenant = MulTenantUtil.getCtsyTenant(orgId);
                if (ctsyTenant != null) {
                    Map<String, Object> body = new HashMap<>();
                    body.put("orgNumber", orgNumber);
                    body.put("bookTypeNumber", booktypeNumber);
                    body.put("curPeriodNumber", periodNumber);
                    // The remote tenant receives org, book-type and period numbers rather than
                    // ids, because ids are local to each tenant.
                    Map<String, Object> apiResult = (Map<String, Object>)CtsyApiDispatchServiceHelper.invokeWebApi(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()), CHECKCLOSESTATE_URL, body);
                    // Only a response whose status and data are both true counts as closed.
                    if ((Boolean)apiResult.get("status") && (Boolean)apiResult.get("data")) {
                        closedBooktypeNubmer = booktypeNumber;
                        closedOrgNubmer = orgNumber;
                        closedPeriodNumber = periodNumber;
                        // The message names the remote tenant, not the current one, because the
                        // closing was found there.
                        String tenantName = MulTenantUtil.getTenantName(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()));
                        closedMessage = ResManager.loadKDString("租户（名称：%1$s）下的组织“%2$s”、账簿“%3$s”在“%4$s”已结账。为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。", "ClosePeriodValidator_0", GLApp.instance.oppluginModule(),
                                        new Object[]{tenantName, orgName, booktypeName, periodName});
                        this.addErrorMessage(dataEntity, closedMessage);
                    }
                }
            } else {
                // Outside the main tenant, the closed state is decided from local ids for org,
                // book type and period.
                boolean closeState = GLUtil.isClosePeriod(orgId, booktype, period);
                if (closeState) {
                    closedBooktypeNubmer = booktypeNumber;
                    closedOrgNubmer = orgNumber;
                    closedPeriodNumber = periodNumber;
                    closedMessage = ResManager.loadKDString("租户（名称：%1$s）下的组织“%2$s”、账簿“%3$s”在“%4$s”已结账。为确保跨租户数据一致性，请先统一所有租户的当前期间后，再执行业务操作。", "ClosePeriodValidator_0", GLApp.instance.oppluginModule(),
                                    new Object[]{currentTenantName, orgName, booktypeName, periodName});
                    this.addErrorMessage(dataEntity, closedMessage);
                }
            }


        }
    }

}

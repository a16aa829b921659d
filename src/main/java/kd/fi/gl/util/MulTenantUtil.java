/*
 * Multi-tenant (cross-tenant) mode of the general ledger. The mode is on when the base-data
 * module's cross-tenant switch is on. The tenants linked with the current one, the org whose
 * books each holds and which one is the main tenant come from the platform's cross-tenant
 * dispatch.
 */
package kd.fi.gl.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.service.ctbotp.service.CtConvertServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.fi.gl.voucher.vo.TenantKey;

public final class MulTenantUtil {

    private MulTenantUtil() {
    }

    public static boolean isOpenMulTenant() {
        return BDGLServiceFactory.getService(CtsyCommonService.class).isCtsyEnabled();
    }

    /** Whether the tenant holds the licence of cross-tenant ledgers. */
    public static boolean hasLicense() {
        return LicenseServiceHelper.checkLicense("fi-gl-multenant");
    }

    /** Whether the current tenant is the main tenant of the linked tenants. */
    public static boolean isMainTenant() {
        String current = RequestContext.get().getTenantId();
        return CtsyApiDispatchServiceHelper.getLinkedTenants().stream()
                .anyMatch(t -> t.isMain() && t.getTenantId().equals(current));
    }

    /** The other tenant that holds the org's books, or null when no linked tenant does. */
    public static CtsyTenant getCtsyTenant(long orgId) {
        String current = RequestContext.get().getTenantId();
        return CtsyApiDispatchServiceHelper.getLinkedTenants().stream()
                .filter(t -> t.getOrgId() == orgId && !t.getTenantId().equals(current))
                .findFirst().orElse(null);
    }

    /** The tenant's key, or null for no tenant. */
    public static TenantKey getTenantKey(CtsyTenant tenant) {
        return tenant == null ? null : new TenantKey(tenant.getTenantId(), tenant.getAccountId());
    }

    /** The tenant's name, or its id when it is not among the linked tenants. */
    public static String getTenantName(String tenantId, String accountId) {
        return CtsyApiDispatchServiceHelper.getLinkedTenants().stream()
                .filter(t -> t.getTenantId().equals(tenantId) && t.getAccountId().equals(accountId))
                .map(CtsyTenant::getName)
                .findFirst().orElse(tenantId);
    }

    /** The main tenant of the linked tenants, or null. */
    public static CtsyTenant getMainTenant() {
        return CtsyApiDispatchServiceHelper.getLinkedTenants().stream().filter(CtsyTenant::isMain).findFirst().orElse(null);
    }

    /** The conversion rules from the source entity to the target entity. */
    public static List<CtConvertRuleElement> loadCtConvertRules(String tenantId, String accountId, String sourceEntity, CtsyTenant target,
            String targetEntity) {
        return CtConvertServiceHelper.loadRules(sourceEntity, targetEntity);
    }

    /** Converts the source bills into the other tenant's target bills by the rule. */
    public static CtConvertOperationResult push(String tenantId, String accountId, String sourceEntity, String targetEntity, String ruleId,
            List<Long> sourceIds) {
        return CtConvertServiceHelper.push(tenantId, accountId, sourceEntity, targetEntity, ruleId, sourceIds);
    }
}

/*
 * Stand-in for the host platform's cross-tenant tenant descriptor: one tenant linked to the
 * current one (its tenant id, account id and name), as CtsyApiDispatchServiceHelper reads it from
 * the database, with the org whose books it holds and whether it is the main tenant.
 */
package kd.bos.ctsy.api;

public class CtsyTenant {
    private final String tenantId;
    private final String accountId;
    private final String name;
    private final boolean main;
    private final long orgId;

    public CtsyTenant(String tenantId, String accountId, String name, boolean main, long orgId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.name = name;
        this.main = main;
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public boolean isMain() {
        return main;
    }

    public long getOrgId() {
        return orgId;
    }

    @Override
    public String toString() {
        return tenantId + "/" + accountId;
    }
}

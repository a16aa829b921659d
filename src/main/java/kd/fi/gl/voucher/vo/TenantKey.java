/*
 * A linked tenant by its tenant id and account (data centre) id.
 */
package kd.fi.gl.voucher.vo;

import java.util.Objects;

public class TenantKey {

    private final String tenantId;
    private final String accountId;

    public TenantKey(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * Valid only when both ids are non-null and non-empty; e.g. ("t1", "") is not valid.
     */
    public boolean isValid() {
        return tenantId != null && !tenantId.isEmpty() && accountId != null && !accountId.isEmpty();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares both ids null-safely, consistent with hashCode, so keys can index maps and
        // sets.
        return o instanceof TenantKey && Objects.equals(tenantId, ((TenantKey) o).tenantId)
                && Objects.equals(accountId, ((TenantKey) o).accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, accountId);
    }

    @Override
    public String toString() {
        // Formats as tenantId/accountId; a null part prints as "null".
        return tenantId + "/" + accountId;
    }
}

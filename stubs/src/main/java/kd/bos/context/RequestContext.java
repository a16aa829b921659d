/* Stand-in for the host platform's request context: the current user, organisation and tenant that the start sets. */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static RequestContext started = new RequestContext();

    private String userId = "1";
    private String userName = "administrator";
    private long orgId = 1L;
    private String tenantId = "host";
    private String accountId = "1";
    private String client = "web";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c == null ? started : c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Sets the context that every thread starts with. */
    public static void set(RequestContext context) {
        started = context;
        CURRENT.remove();
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** The kind of client the request comes from ("web"; "api" for open-API calls). */
    public String getClient() {
        return client;
    }
}

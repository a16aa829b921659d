/* Stand-in for the host platform's request context: the one user, tenant and account the host runs everything for. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private final String userId = "1";
    private final String userName = "administrator";
    private final String tenantId = "host";
    private final String accountId = "1";
    private String traceId = "0";

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The address the request comes from: this machine. */
    public String getLoginIP() {
        return "127.0.0.1";
    }

    /** The kind of client the request comes from: always "web" here ("api" would be an open-API call). */
    public String getClient() {
        return "web";
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}

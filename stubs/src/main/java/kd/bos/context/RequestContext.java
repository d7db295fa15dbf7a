package kd.bos.context;

/**
 * Stand-in for the Kingdee platform's request context: the current user, account and tenant,
 * set by the host (one context for the whole JVM).
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile String userName;
    private volatile String accountId;
    private volatile String tenantId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}

// Stand-in for the Kingdee Cosmic platform (kd.bos): who is calling (user, org, tenant, trace), set by whoever
// plays the host: RequestContext.set(...) or the setters on RequestContext.get().
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext host = new RequestContext();

    private long currUserId;
    private String userName = "";
    private long orgId;
    private String tenantId = "";
    private String accountId = "";
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx == null ? host : ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** The context of this thread and, as the host's, of threads that set none. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
        host = ctx;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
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

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}

package kd.bos.context;

/** Host stand-in: who is working, in which tenant, account and language; set when the host starts. */
public class RequestContext {
    /**
     * One context, shared by all callers, with a fixed user, tenant, account and language in this
     * stub; on the platform the context belongs to the current request.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private String userName = "administrator";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return current;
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

    /** The signed-in user's name (bos_user), else the name set. */
    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.host.Store.loadSingle("bos_user", currUserId);
        return user == null || user.getString("name") == null ? userName : user.getString("name");
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getLang() {
        return lang;
    }

    /** The id of the session's requests in the log (the stand-in runs one session). */
    public String getTraceId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    /** The id of the user's session (the stand-in runs one session). */
    public String getGlobalSessionId() {
        return getTraceId();
    }
}

/*
 * Stand-in for the platform's request context: the identity of the caller served by this thread.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String accountId;
    private final String api3rdAppId;

    public RequestContext(String accountId, String api3rdAppId) {
        this.accountId = accountId;
        this.api3rdAppId = api3rdAppId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }
}

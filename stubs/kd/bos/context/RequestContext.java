// Stand-in for the host platform's RequestContext: the signed-in user.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    /** Signs a user in. */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}

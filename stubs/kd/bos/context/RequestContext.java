// Stand-in for the host platform's request context: one per thread, with the current user.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long currUserId;
    private String traceId;
    private String requestId;

    public static RequestContext get() { return CURRENT.get(); }

    static void bind(RequestContext rc) { CURRENT.set(rc); }

    public long getCurrUserId() { return currUserId; }

    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }

    public String getTraceId() { return traceId; }

    public void setTraceId(String traceId) { this.traceId = traceId; }

    public String getRequestId() { return requestId; }

    public void setRequestId(String requestId) { this.requestId = requestId; }
}

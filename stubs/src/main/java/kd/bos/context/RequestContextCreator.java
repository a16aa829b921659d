/* Stand-in for the host platform's request-context factory: a pooled task runs for the host's one user and tenant. */
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return RequestContext.get();
    }
}

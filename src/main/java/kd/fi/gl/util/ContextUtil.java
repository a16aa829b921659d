/*
 * The current request's user.
 */
package kd.fi.gl.util;

import kd.bos.context.RequestContext;

public final class ContextUtil {

    private ContextUtil() {
    }

    /**
     * The current user's id, read from the request context held for the running request.
     */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}

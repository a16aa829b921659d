/* Stand-in for the host platform's user service: the current request's user. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}

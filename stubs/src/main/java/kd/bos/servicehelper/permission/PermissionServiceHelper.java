/*
 * Stand-in for the host platform's permission service: the host runs everything for its one user,
 * the administrator, who holds every function permission of every org.
 */
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;

public class PermissionServiceHelper {

    public static boolean checkFunctionPermission(long userId, long orgId, String entityNumber, String permItemId) {
        return "administrator".equals(RequestContext.get().getUserName());
    }
}

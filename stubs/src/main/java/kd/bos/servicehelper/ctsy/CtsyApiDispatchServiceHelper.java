/*
 * Stand-in for the host platform's cross-tenant dispatch. The linked tenants are the rows of
 * bos_ctsytenant (tenant id, account id, name, whether it is the main tenant, the org whose books
 * it holds). invokeWebApi stands in for the other tenant's server: it records each call (tenant,
 * account, url, body) by printing it, and answers as a tenant that accepted it: status true, an
 * empty message, and data false (nothing found that stops the caller); a started closing job
 * answers its job id, and the job's result is a finished close with no failed check item.
 */
package kd.bos.servicehelper.ctsy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

public class CtsyApiDispatchServiceHelper {

    public static List<CtsyTenant> getLinkedTenants() {
        List<CtsyTenant> tenants = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_ctsytenant", "tenantid, accountid, name, ismain, org", null)) {
            tenants.add(new CtsyTenant(row.getString("tenantid"), row.getString("accountid"), row.getString("name"),
                    row.getBoolean("ismain"), row.getLong("org")));
        }
        return tenants;
    }

    public static Object invokeWebApi(String tenantId, String accountId, String url, Map<String, Object> body) {
        String call = "invokeWebApi tenant=" + tenantId + " account=" + accountId + " url=" + url + " body=" + body;
        System.out.println(call);
        Map<String, Object> result = new HashMap<>();
        result.put("status", Boolean.TRUE);
        result.put("message", "");
        result.put("data", url.endsWith("/closing_job") ? String.valueOf(DB.genLongId("closing_job"))
                : url.endsWith("/closing_job/result") ? Map.of("finish", true, "results", List.of(Map.of("state", "1", "itemResults", List.of())))
                : Boolean.FALSE);
        return result;
    }

    /** A call with headers and url parameters, which the other tenant's stand-in does not need. */
    public static Object invokeWebApi(String tenantId, String accountId, String url, Map<String, String> headers,
            Map<String, Object> params, Map<String, Object> body) {
        return invokeWebApi(tenantId, accountId, url, body);
    }

    /** The same call; the last argument asks for the answer as a map (it always is here). */
    public static Object invokeWebApi(String tenantId, String accountId, String url, Map<String, Object> body, boolean asMap) {
        return invokeWebApi(tenantId, accountId, url, body);
    }
}

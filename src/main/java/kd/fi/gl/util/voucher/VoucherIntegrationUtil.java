/*
 * The relations of vouchers synced between tenants (gl_vouchersynrelation: a voucher, the related
 * voucher and that voucher's tenant), and handing vouchers to the main tenant's integration scheme.
 */
package kd.fi.gl.util.voucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

public class VoucherIntegrationUtil {

    private VoucherIntegrationUtil() {
    }

    /** The relation of each of the vouchers that has one, by voucher id. */
    public static Map<Long, VoucherSynRelationVO> getSynVoucherRelationVO(Set<Long> voucherIds) {
        Map<Long, VoucherSynRelationVO> relations = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_vouchersynrelation",
                "voucherid,relationvchid,relationtenant.tenantid,relationtenant.accountid,relationtenant.name,relationtenant.ismain,relationtenant.org",
                new QFilter("voucherid", "in", voucherIds).toArray())) {
            CtsyTenant tenant = new CtsyTenant(row.getString("relationtenant.tenantid"), row.getString("relationtenant.accountid"),
                    row.getString("relationtenant.name"), row.getBoolean("relationtenant.ismain"), row.getLong("relationtenant.org"));
            relations.put(row.getLong("voucherid"), new VoucherSynRelationVO(row.getLong("relationvchid"), tenant));
        }
        return relations;
    }

    /** Hands the vouchers to the integration scheme of the main tenant; one result (success, msg) per call. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> executeIntegrationScheme(Set<Long> voucherIds) {
        List<Map<String, Object>> results = new ArrayList<>(1);
        CtsyTenant main = MulTenantUtil.getMainTenant();
        if (main != null) {
            Map<String, Object> body = new HashMap<>(1);
            body.put("voucherIds", voucherIds);
            Map<String, Object> answer = (Map<String, Object>) CtsyApiDispatchServiceHelper.invokeWebApi(main.getTenantId(),
                    main.getAccountId(), "/v2/gl/synVoucher", body);
            Map<String, Object> result = new HashMap<>(2);
            result.put("success", Boolean.TRUE.equals(answer.get("status")));
            result.put("msg", answer.get("message"));
            results.add(result);
        }
        return results;
    }
}

/*
 * Validates an anti-close across tenants, and runs only on the main tenant. It reads the selected
 * period ids from the operation option and resolves their numbers once. For each entity whose org
 * belongs to another tenant, it looks up the account book's org and book-type numbers and asks
 * that tenant's web API to reopen those periods. A false status from the remote call becomes a
 * validation error that names the tenant and carries the remote message.
 */
package kd.fi.gl.opplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.MulTenantUtil;

/**
 * 跨租户反结账校验器
 */
public class MulTenantAntiClosePeriodValidator extends AbstractValidator {

    private static final String ANTI_CLOSEPERIOD_URL = "/v2/gl/antiClosePeriod";

    @Override
    public void validate() {
        //主站才需要进行反结账
        if (MulTenantUtil.isMainTenant()) {
            //获取所有反结账的期间信息
            String selectedPeriodsStrOnOption = getOption().getVariableValue("mul_select_period", "");
            // A missing or blank option means no periods were chosen, so validation ends without
            // adding any errors.
            if (StringUtils.isBlank(selectedPeriodsStrOnOption)) {
                return;
            }
            // The option holds a JSON array of period ids, and the resulting list of numbers is
            // shared by every request below.
            List<Long> mulSelectPeriodIds = SerializationUtils.fromJsonString(selectedPeriodsStrOnOption, List.class);
            DynamicObjectCollection periodDyns = QueryServiceHelper.query("bd_period",
                    "id,number", new QFilter("id", "in", mulSelectPeriodIds).toArray());
            List<String> periodNumbers = periodDyns.stream().map(dyn -> dyn.getString("number"))
                    .collect(Collectors.toList());
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //反结账操作实体
                DynamicObject data = dataEntity.getDataEntity();
                //1.通过原组织找到对应的租户信息
                long orgId = data.getLong("org.id");
                CtsyTenant ctsyTenant = MulTenantUtil.getCtsyTenant(orgId);
                //组织是本租户
                if (ctsyTenant == null) {
                    continue;
                }
                //2.查询账簿的组织编码和账簿类型编码
                long bookTypeId = data.getLong("bookstype");
                QFilter orgIdFilter = new QFilter("org", "=", orgId);
                QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
                // The book is found by org id and the entity's bookstype id; only its numbers go
                // into the request, and the ids are not sent.
                DynamicObject bookDyn = QueryServiceHelper.queryOne("gl_accountbook",
                        "org.number, bookstype.number",
                        new QFilter[]{orgIdFilter, bookTypeFilter});
                String orgNumber = bookDyn.getString("org.number");
                String booktypeNumber = bookDyn.getString("bookstype.number");
                //3.调用子租户的反结账接口
                Map<String, Object> body = new HashMap<>();
                // There is one request per entity: orgNums is a one-element set, and
                // antiClosePeriodNumbers is the same list of all selected periods.
                body.put("orgNums", Collections.singleton(orgNumber));
                body.put("bookTypeNumber", booktypeNumber);
                body.put("antiClosePeriodNumbers", periodNumbers);
                @SuppressWarnings("unchecked")
                Map<String, Object> apiResult =
                        (Map<String, Object>) CtsyApiDispatchServiceHelper
                                .invokeWebApi(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()),
                                        ANTI_CLOSEPERIOD_URL, body);
                // The status is unboxed directly, so the response must contain a Boolean status.
                // When it is false, the error is the localized pattern filled with the tenant name
                // and the returned message.
                if (!(Boolean) apiResult.get("status")) {
                    //接口报错，校验不通过
                    String tenantName = MulTenantUtil.getTenantName(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()));
                    addErrorMessage(dataEntity
                            , ResManager.loadKDString("租户（名称：%1$s）%2$s", "MulTenantAntiClosePeriodValidator_0", "fi-gl-opplugin"
                                    , tenantName, apiResult.get("message")));
                }
            }
        }
    }
}

/*
 * Rejects vouchers whose org, book type and period are under balance recalculation, with a message
 * naming the user who is running it. For the whole batch, results are cached per
 * org_booktype_period key, with "" meaning none is running, and user names are cached per user id.
 * So each key and each user is looked up at most once.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.balance.IBalanceVoucherService;
import kd.fi.gl.util.GLApp;

public class BalanceRecalculateValidator extends AbstractValidator {
    public BalanceRecalculateValidator() {
        // Sequence 0 and priority First are handed to the framework base class.
        setSeq(0);
        setValidatePriority(ValidatePriority.First);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 相同组织核算组织在同期间下应具有同一个状态
        Map<String, String> errorBuffer = new HashMap<>(2); // {orgId}_{bookTypeId}_{periodId} => 错误信息
        Map<Long, String> userBuffer = new HashMap<>(2);    // userId => name

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long orgId = data.getLong("org_id");
            long bookTypeId = data.getLong("booktype_id");
            long periodId = data.getLong("period_id");
            // Example: three vouchers for org 1, book type 2, period 3 share the key "1_2_3". The
            // service is called for the first voucher, and its message or "" is reused for the
            // other two.
            String error = errorBuffer.computeIfAbsent(orgId + "_" + bookTypeId + "_" + periodId,
                    key -> GLServiceFactory.getService(IBalanceVoucherService.class)
                            .getCalculatingInfo(orgId, bookTypeId, periodId)
                            .map(calculatingInfo ->
                            {
                                String userName = userBuffer.computeIfAbsent(calculatingInfo.getUserId(),
                                        userId -> {
                                            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "name");
                                            // A user that can't be loaded gives an empty name, and
                                            // the message is still built.
                                            return user == null ? "" : user.getString("name");
                                        });
                                return ResManager.loadKDString("用户【%1$s】正在进行当前账簿的余额重算，请稍后再进行凭证操作。",
                                        "BalanceRecalculateValidator_0", GLApp.instance.oppluginModule(), userName);
                            })
                            .orElse(""));

            // The "" from orElse means no recalculation is recorded, so no error is added.
            if (StringUtils.isNotEmpty(error)) {
                addErrorMessage(dataEntity, error);
            }
        }
    }
}

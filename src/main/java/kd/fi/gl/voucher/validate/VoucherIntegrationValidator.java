/*
 * Blocks the current operation on any voucher whose id still has an unfinished distributed
 * transaction of type integration, with a message naming the operation; a caller can turn the
 * check off by setting the ignoreNonCurTenantValidator option variable to true.
 */
package kd.fi.gl.voucher.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.gl.util.GLApp;

/**
 * 跨租户同步未完成的凭证不允许操作
 */
public class VoucherIntegrationValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 设置了忽略变量时跳过此校验器
        if (Boolean.parseBoolean(this.getOption().getVariableValue("ignoreNonCurTenantValidator", "false"))) {
            return;
        }

        // Ids are deduplicated and passed as strings, the same form the loop below compares
        // against.
        Set<Long> voucherIdSet = Arrays.stream(this.dataEntities)
            .map(entity -> entity.getDataEntity().getLong("id"))
            .collect(Collectors.toSet());
        // 获取未完成的集成事务,未完成的跨租户同步需要弹出提示
        List<String> unfinishedIntegrationTxVchIds =
            TxCheckUtil.loadUnfinishedTx("integration",
                voucherIdSet.stream().map(String::valueOf).collect(Collectors.toList()));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String pk = String.valueOf(dataEntity.getDataEntity().getLong("id"));
            if (unfinishedIntegrationTxVchIds.contains(pk)) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString(
                        "凭证尚未完成跨租户同步，不允许%s，请前往【系统服务云】-【分布式管理】-【分布式事务】-【事务查询】查看同步详情。",
                        "VoucherIntegrationValidator_0",
                        GLApp.instance.oppluginModule(),
                        new Object[]{getOperationName()}));
            }

        }
    }
}

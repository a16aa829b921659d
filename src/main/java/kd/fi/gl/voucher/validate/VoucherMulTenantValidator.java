/*
 * Blocks operations on vouchers that were loaded from the database and carry a source tenant,
 * unless the option ignoreNonCurTenantValidator is true. On submit it also looks up sync relations
 * for all voucher ids and rejects stored vouchers without a source tenant that already appear in
 * that map.
 */
package kd.fi.gl.voucher.validate;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

public class VoucherMulTenantValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 是否忽略非本租户数据校验
        final OperateOption option=getOption();
        // A missing option falls back to "false", and any text other than a case-insensitive
        // "true" parses as false, so the tenant check runs by default.
        boolean ignoreNonCurTenantValidator=Boolean.parseBoolean(option.getVariableValue("ignoreNonCurTenantValidator","false"));
        if (!ignoreNonCurTenantValidator){
            for (ExtendedDataEntity dataEntity : dataEntities){
                boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
                if (fromDatabase && Objects.nonNull(dataEntity.getDataEntity().getDynamicObject("sourcetenant"))){
                    addErrorMessage(dataEntity, ResManager.loadKDString("非本租户凭证不允许%s。","VoucherMulTenantValidator_0","fi-gl-opplugin", new Object[]{getOperationName()}));
                }
            }
        }

        if ("submit".equals(this.getOperateKey())){
            // One batched lookup for the whole operation, keyed by voucher id.
            Map<Long,VoucherSynRelationVO> synVoucherRelationMap = VoucherIntegrationUtil.getSynVoucherRelationVO(Arrays.stream(dataEntities).map(x -> x.getDataEntity().getLong("id")).collect(Collectors.toSet()));
            for (ExtendedDataEntity dataEntity : dataEntities){
                boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
                // Vouchers not yet saved are skipped in both loops, since fromDatabase is false
                // for them.
                if (fromDatabase && Objects.isNull(dataEntity.getDataEntity().getDynamicObject("sourcetenant")) && synVoucherRelationMap.containsKey(dataEntity.getDataEntity().getLong("id"))){
                    addErrorMessage(dataEntity, ResManager.loadKDString("已同步凭证，不允许重复提交。","VoucherMulTenantValidator_2","fi-gl-opplugin", new Object[]{getOperationName()}));
                }
            }
        }

    }

}

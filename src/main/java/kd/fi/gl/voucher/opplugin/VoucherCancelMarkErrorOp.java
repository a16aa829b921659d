/*
 * Cancels the error marking on vouchers. Validators run first, and the integration validator is
 * added only in multi-tenant mode. Inside the transaction every voucher's error fields are cleared
 * and saved. After the transaction, on the main tenant with multi-tenant mode on, vouchers that
 * carry a source tenant are forwarded through an EC distributed transaction. Their related
 * vouchers in other tenants then receive the CANCEL_MARK_ERROR operation. sourcetenant is loaded
 * in onPreparePropertys because the end step filters on it.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.constant.voucher.VoucherOperationApi;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.dtxservice.VoucherSynOperationParam;
import kd.fi.gl.voucher.validate.VoucherCancelMarkErrorValidator;
import kd.fi.gl.voucher.validate.VoucherIntegrationValidator;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * 凭证管理-取消纠错标记
 */
public class VoucherCancelMarkErrorOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("errorstatus");
        fieldKeys.add("errormsg");
        fieldKeys.add("sourcetenant");

        // The extended key list is set back on the event after the additions.
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (MulTenantUtil.isOpenMulTenant()) {
            e.addValidator(new VoucherIntegrationValidator());
        }
        e.addValidator(new VoucherCancelMarkErrorValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject vchDyn : dataEntities) {
            VoucherMarkErrorUtil.removeError(vchDyn);
        }
        // The explicit save writes the cleared error fields inside the operation transaction.
        SaveServiceHelper.save(dataEntities);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        boolean mainTenant = MulTenantUtil.isMainTenant();
        if (MulTenantUtil.isOpenMulTenant() && mainTenant) {
            // Only vouchers with a non-zero sourcetenant.id are synchronized. Collecting them into
            // a set drops repeated entities.
            synCancelMarkError(Arrays.stream(e.getDataEntities()).filter(x -> x.getLong("sourcetenant.id") != 0L)
                    .collect(Collectors.toSet()));
        }
    }

    /**
     * 凭证业务智能中心取消纠错标记分布式事务处理
     */
    private void synCancelMarkError(Collection<DynamicObject> voucherDyns) {
        // Returning before createEC means no distributed session is opened when nothing needs
        // forwarding.
        if (CollectionUtils.isEmpty(voucherDyns)) {
            return;
        }
        // 创建EC的Session
        ECSession ecSession = DtxFactory.createEC("voucher_integration");
        // 选择事务所属的数据库，必须
        ecSession.setDbRoute(DBRoute.of("fi"));
        // 设置业务类型，必须
        ecSession.setBusinessType("integration");
        // 设置参与的实体binInfo, 必须
        ecSession.setBusinessInfo(voucherDyns.stream().map(dyn -> String.valueOf(dyn.getLong("id"))).collect(Collectors.toList()));
        // 开启事务 必须
        ecSession.begin();
        // The relation lookup maps each local voucher id to its related voucher and to that
        // voucher's tenant.
        Map<Long, VoucherSynRelationVO> synVoucherRelationVOMap = VoucherIntegrationUtil.getSynVoucherRelationVO(voucherDyns.stream().map(x -> x.getLong("id"))
                .collect(Collectors.toSet()));
        Table<TenantKey, VoucherOperationApi, Collection<Long>> operationToVchIdTable = HashBasedTable.create();
        voucherDyns.forEach(voucherDyn -> {
            long id = voucherDyn.getLong("id");
            VoucherSynRelationVO voucherSynRelationVO = synVoucherRelationVOMap.get(id);
            TenantKey tenantKey = MulTenantUtil.getTenantKey(voucherSynRelationVO.getRelationVchTenant());
            // Vouchers whose tenant key is not valid are skipped without an error and left out of
            // the EC payload.
            if (tenantKey.isValid()) {
                // The table holds one id set per tenant and operation, created on first use. For
                // example, three vouchers related to the same tenant end up in one set of three
                // related voucher ids.
                Collection<Long> voucherIds = operationToVchIdTable.get(tenantKey, VoucherOperationApi.CANCEL_MARK_ERROR);
                if (Objects.isNull(voucherIds)) {
                    voucherIds = new HashSet<>(8);
                    operationToVchIdTable.put(tenantKey, VoucherOperationApi.CANCEL_MARK_ERROR, voucherIds);
                }
                // The id stored here is the related voucher in the other tenant, not the local
                // voucher id.
                voucherIds.add(voucherSynRelationVO.getRelationVchId());
            }
        });
        // The grouped table becomes the payload that register hands to
        // DtxVoucherSynOperationService, after the session has begun.
        VoucherSynOperationParam voucherSynOperationParam = new VoucherSynOperationParam(operationToVchIdTable);
        // 在EC中增加参与方, 必须
        ecSession.register("fi", "gl", "DtxVoucherSynOperationService", voucherSynOperationParam);
    }
}

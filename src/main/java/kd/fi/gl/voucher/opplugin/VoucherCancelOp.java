/*
 * Handles voucher cancellation on top of the shared voucher service plugin. It widens the loaded
 * fields to header dates, source data, entry amounts and cash-flow fields. It adds cancel,
 * intercompany, balance-recalculation and sharding validators, and it sends reversal vouchers to
 * the "cancelReverse" service while other vouchers use the superclass choice. After the
 * transaction, write-off of reversal vouchers is made ineffective and the temporary voucher
 * indexes are updated. On a non-main tenant in multi-tenant mode, vouchers without a source tenant
 * then send a DISABLE operation to their related vouchers in other tenants through an EC
 * distributed transaction.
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.constant.voucher.VoucherOperationApi;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.dtxservice.VoucherSynOperationParam;
import kd.fi.gl.voucher.validate.BalanceRecalculateValidator;
import kd.fi.gl.voucher.validate.VoucherCancelValidator;
import kd.fi.gl.voucher.validate.VoucherIctDataChangeValidator;
import kd.fi.gl.voucher.validate.VoucherMulTenantValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

public class VoucherCancelOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are appended to the superclass's list, so the fields the base plugin requested stay
        // loaded.
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("sourcebilltype");
        keys.add("entries.account");
        keys.add("assgrp");
        keys.add("measureunit");
        keys.add("debitori");
        keys.add("creditori");
        keys.add("debitlocal");
        keys.add("creditlocal");
        keys.add("quantity");
        keys.add("entrydc");
        keys.add("entries.maincfitem");
        keys.add("entries.maincfamount");
        keys.add("entries.suppcfitem");
        keys.add("entries.suppcfamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Superclass validators come first. The multi-tenant validator is added only in
        // multi-tenant mode, and the intercompany validator is built through its blockAll factory.
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new VoucherMulTenantValidator());
        }
        e.getValidators().add(new VoucherCancelValidator());
        e.getValidators().add(VoucherIctDataChangeValidator.blockAll());
        e.getValidators().add(new BalanceRecalculateValidator());
        e.getValidators().add(new VoucherShardingValidator());
    }

    @Override
    public IVoucherService getService(DynamicObject o) {

        IVoucherService service = null;
        // The service is chosen per voucher: a voucher flagged isreverse gets the "cancelReverse"
        // implementation, and any other falls back to the superclass's lookup.
        if (o.getBoolean("isreverse")) {
            service = getServiceImpl("cancelReverse");
        } else {
            service = super.getService(o);
        }
        return service;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only vouchers flagged isreverse are passed to the write-off service, and the list may be
        // empty.
        List<DynamicObject> reverseVouchers =
            Arrays.stream(e.getDataEntities()).filter(x -> x.getBoolean("isreverse")).collect(Collectors.toList());
        WriteOffService.ineffective(reverseVouchers);

        updateTempVoucherIndex(e.getDataEntities());
        updateTempVoucherCFIndex(e.getDataEntities());
        boolean mainTenant = MulTenantUtil.isMainTenant();
        // This runs in the opposite direction from the error-mark sync. It runs only on a non-main
        // tenant, and only for vouchers whose sourcetenant.id is 0.
        if (MulTenantUtil.isOpenMulTenant() && !mainTenant) {
            synCancelOp(Arrays.stream(e.getDataEntities()).filter(x -> x.getLong("sourcetenant.id") == 0L)
                    .map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
    }

    @Override
    protected String getVoucherAction() {
        return "cancel";
    }

    private void synCancelOp(Set<Long> voucherIdSet) {
        // An empty set returns before any EC session is created.
        if (CollectionUtils.isEmpty(voucherIdSet)) {
            return;
        }
        // 创建EC的Session
        ECSession ecSession = DtxFactory.createEC("voucher_integration");
        // 选择事务所属的数据库，必须
        ecSession.setDbRoute(DBRoute.of("fi"));
        // 设置业务类型，必须
        ecSession.setBusinessType("integration");
        // 设置参与的实体binInfo, 必须
        ecSession.setBusinessInfo(voucherIdSet.stream().map(String::valueOf).collect(Collectors.toList()));
        // 开启事务 必须
        ecSession.begin(true);
        // 收集关联凭证并按租户区分
        Table<TenantKey, VoucherOperationApi, Collection<Long>>  operationToVchIdTable = HashBasedTable.create();
        // The session here is started with begin(true), unlike the no-argument begin used for the
        // error-mark sync. Relations are then fetched for the whole id set in one call.
        Map<Long, VoucherSynRelationVO> synVoucherRelation = VoucherIntegrationUtil.getSynVoucherRelationVO(voucherIdSet);
        // The loop walks the returned relation map, not the input set, so only vouchers that have
        // a relation entry are forwarded. Each related voucher id is grouped under its tenant with
        // the DISABLE operation. For example, two vouchers linked to the same tenant give one set
        // that holds both related ids.
        synVoucherRelation.forEach((id, voucherSynRelationVO) -> {
            CtsyTenant tenant = voucherSynRelationVO.getRelationVchTenant();
            TenantKey tenantKey = MulTenantUtil.getTenantKey(tenant);
            Collection<Long> voucherIds = operationToVchIdTable.get(tenantKey, VoucherOperationApi.DISABLE);
            if (Objects.isNull(voucherIds)) {
                voucherIds = new HashSet<>(8);
                operationToVchIdTable.put(tenantKey, VoucherOperationApi.DISABLE, voucherIds);
            }
            voucherIds.add(voucherSynRelationVO.getRelationVchId());
        });
        VoucherSynOperationParam voucherSynOperationParam = new VoucherSynOperationParam(operationToVchIdTable);
        // 在EC中增加参与方, 必须
        ecSession.register("fi", "gl", "DtxVoucherSynOperationService", voucherSynOperationParam);
    }
}

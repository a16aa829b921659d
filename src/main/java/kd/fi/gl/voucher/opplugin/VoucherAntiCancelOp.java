/*
 * Anti-cancel (un-void) operation plugin for vouchers: it loads entry fields such as account,
 * amounts, currencies and cash-flow items, adds validators (a multi-tenant one only when
 * multi-tenancy is on), and picks a dedicated service for reversal vouchers. After the
 * transaction, write-offs of reversal vouchers are made effective. On a non-main tenant with
 * multi-tenancy enabled, the related vouchers in other tenants of the locally originated vouchers
 * are grouped by tenant and enabled through a distributed transaction session.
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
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
import kd.fi.gl.voucher.validate.ReverseVoucherAntiCancelValidator;
import kd.fi.gl.voucher.validate.VoucherAntiCancelValidator;
import kd.fi.gl.voucher.validate.VoucherMulTenantValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * 凭证反作废操作
 *
 */
public class VoucherAntiCancelOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        // Entry-level amounts, currencies, units and cash-flow fields are loaded so the validators
        // and services below can read them from the entities.
        keys.add("entries.account");
        keys.add("assgrp");
        keys.add("measureunit");
        keys.add("debitori");
        keys.add("creditori");
        keys.add("debitlocal");
        keys.add("creditlocal");
        keys.add("quantity");
        keys.add("entrydc");
        keys.add("sourcetype");
        keys.add("localcur");
        keys.add("currency");

        keys.add("entries.expiredate");
        keys.add("entries.businessnum");
        keys.add("entries.edescription");
        keys.add("entries.maincfitem");
        keys.add("entries.maincfassgrp");
        keys.add("entries.maincfamount");
        keys.add("entries.suppcfitem");
        keys.add("entries.suppcfamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The multi-tenant validator is added only when multi-tenancy is open, so single-tenant
        // setups skip it.
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new VoucherMulTenantValidator());
        }
        e.getValidators().add(new VoucherAntiCancelValidator());
        e.getValidators().add(new ReverseVoucherAntiCancelValidator());
        //计算余额校验
        e.getValidators().add(new BalanceRecalculateValidator());
        e.getValidators().add(new VoucherShardingValidator());
    }

    @Override
    public IVoucherService getService(DynamicObject o) {
        IVoucherService i = null;
        // Vouchers flagged isreverse use the service registered as anticancelReverse, and all
        // others fall back to the base plugin's choice, so vouchers in one batch can get different
        // services.
        if (o.getBoolean("isreverse")) {
            i = this.getServiceImpl("anticancelReverse");
        } else {
            i = super.getService(o);
        }
        return i;
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Only reversal vouchers among the processed entities have their write-off made effective;
        // when there are none, an empty list is passed.
        List<DynamicObject> reverseVouchers = Arrays.stream(e.getDataEntities())
                .filter(x -> x.getBoolean("isreverse"))
                .collect(Collectors.toList());
        //冲销凭证的核销设置为生效
        WriteOffService.effective(reverseVouchers);


        boolean mainTenant = MulTenantUtil.isMainTenant();
        // Sync runs only on a non-main tenant with multi-tenancy open; a sourcetenant id of 0
        // marks vouchers created in this tenant, so vouchers received from another tenant are not
        // sent back.
        if (MulTenantUtil.isOpenMulTenant() && !mainTenant) {
            // 分布式事务
            this.synAntiCancelOp(Arrays.stream(e.getDataEntities()).filter(x -> x.getLong("sourcetenant.id") == 0L).map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
    }

    @Override
    protected String getVoucherAction() {
        return "anticancel";
    }

    /**
     * 同步反作废操作
     *
     * @param voucherIdSet 凭证id集合
     */
    private void synAntiCancelOp(Set<Long> voucherIdSet) {
        // A null or empty set returns before any distributed session is opened.
        if (CollectionUtils.isEmpty(voucherIdSet)) {
            return;
        }
        // The session is set up and begun with the voucher ids as business info before the
        // participant is registered at the end of this method.
        ECSession ecSession = DtxFactory.createEC("voucher_integration");
        ecSession.setDbRoute(DBRoute.of("fi"));
        ecSession.setBusinessType("integration");
        ecSession.setBusinessInfo(voucherIdSet.stream().map(String::valueOf).collect(Collectors.toList()));
        ecSession.begin(true);

        //设置另一个参数， 用来操作协同凭证时，使用
        Table<TenantKey, VoucherOperationApi, Collection<Long>> operationToVchIdTable = HashBasedTable.create();
        // Rows are tenant keys and the column here is always ENABLE, so each cell collects the
        // related voucher ids for one tenant; for example, sources 1 and 2 linked to vouchers in
        // the same tenant give one cell holding both related ids, and sources without a relation
        // add nothing.
        Map<Long, VoucherSynRelationVO> synVoucherRelation = VoucherIntegrationUtil.getSynVoucherRelationVO(voucherIdSet);
        synVoucherRelation.forEach((id, voucherSynRelationVO) -> {
            CtsyTenant tenant = voucherSynRelationVO.getRelationVchTenant();
            TenantKey tenantKey = MulTenantUtil.getTenantKey(tenant);
            Collection<Long> voucherIds = operationToVchIdTable.get(tenantKey, VoucherOperationApi.ENABLE);
            if (Objects.isNull(voucherIds)) {
                voucherIds = new HashSet<>(8);
                operationToVchIdTable.put(tenantKey, VoucherOperationApi.ENABLE, voucherIds);
            }
            voucherIds.add(voucherSynRelationVO.getRelationVchId());
        });

        VoucherSynOperationParam voucherSynOperationParam = new VoucherSynOperationParam(operationToVchIdTable);
        // The filled table is registered as the parameter of DtxVoucherSynOperationService in
        // fi/gl on the open session.
        ecSession.register("fi", "gl", "DtxVoucherSynOperationService", voucherSynOperationParam);
    }

}

/*
 * Marks vouchers as erroneous: validators check them, then within the transaction each submitted
 * voucher gets error status "1" and the batch is saved. After the transaction, on the main tenant
 * with multi-tenancy on, vouchers with a source tenant have their error messages sent to their
 * related vouchers through a registered EC distributed-transaction participant.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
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
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.dtxservice.VoucherSynMarkErrorParam;
import kd.fi.gl.voucher.validate.VoucherIntegrationValidator;
import kd.fi.gl.voucher.validate.VoucherMarkErrorValidator;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * 凭证标错处理
 */
public class VoucherMarkErrorOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Both fields are needed because setErrorStatus reads billstatus and writes errorstatus.
        fieldKeys.add("billstatus");
        fieldKeys.add("errorstatus");
        fieldKeys.add("sourcetenant");
        fieldKeys.add("errormsg");
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 集成凭证不能进行标错操作
        if (MulTenantUtil.isOpenMulTenant()) {
            // The integration validator is added only when multi-tenancy is enabled.
            e.addValidator(new VoucherIntegrationValidator());
        }
        e.addValidator(new VoucherMarkErrorValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject vchDyn : dataEntities) {
            setErrorStatus(vchDyn);
        }
        // Every voucher in the batch is saved, including those whose status was not "B".
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        boolean mainTenant = MulTenantUtil.isMainTenant();
        // Syncing runs only on the main tenant with multi-tenancy on, and only for vouchers whose
        // sourcetenant id is non-zero.
        if (MulTenantUtil.isOpenMulTenant() && mainTenant) {
            // 凭证是否关联上集成
            synMarkError(Arrays.stream(e.getDataEntities())
                    .filter(x -> x.getLong("sourcetenant.id") != 0).collect(Collectors.toSet()));
        }
    }

    private void setErrorStatus(DynamicObject vchDyn) {
        String vchStatus = vchDyn.getString("billstatus");
        // 已提交
        if ("B".equals(vchStatus)) {
            // Only submitted vouchers are flagged; other statuses are left untouched.
            vchDyn.set("errorstatus", "1");
        }
    }

    private void synMarkError(Collection<DynamicObject> voucherDyns) {
        // An empty set returns before any EC session is created.
        if (CollectionUtils.isEmpty(voucherDyns)) {
            return;
        }
        // 创建EC事务
        final ECSession ecSession = DtxFactory.createEC("voucher_integration");
        // 设置服务路由
        ecSession.setDbRoute(DBRoute.of("fi"));
        // 设置业务类型
        ecSession.setBusinessType("integration");
        // 设置业务信息，传入凭证id
        ecSession.setBusinessInfo(voucherDyns.stream()
                .map(dyn -> String.valueOf(dyn.getLong("id")))
                .collect(Collectors.toList()));
        // The session must begin before the participant is registered.
        ecSession.begin();

        // 传递给参与方异常信息
        Table<TenantKey, Long, String> markErrorTable =  HashBasedTable.create();
        Map<Long, VoucherSynRelationVO> synVoucherRelationVOMap = VoucherIntegrationUtil.getSynVoucherRelationVO(
                voucherDyns.stream().map(voucherDyn -> voucherDyn.getLong("id")).collect(Collectors.toSet()));
        voucherDyns.forEach(voucherDyn -> {
            VoucherSynRelationVO voucherSynRelationVO = synVoucherRelationVOMap.get(voucherDyn.getLong("id"));
            // Vouchers with no relation record are skipped and send nothing.
            if (Objects.nonNull(voucherSynRelationVO)) {
                TenantKey tenantKey = MulTenantUtil.getTenantKey(voucherSynRelationVO.getRelationVchTenant());
                // Row is the related voucher's tenant, column its voucher id, and the value this
                // voucher's errormsg.
                markErrorTable.put(tenantKey, voucherSynRelationVO.getRelationVchId(), voucherDyn.getString("errormsg"));
            }
        });

        VoucherSynMarkErrorParam voucherSynMarkErrorParam = new VoucherSynMarkErrorParam(markErrorTable);

        // The table travels in the parameter to the DtxVoucherSynMarkErrorService participant in
        // the fi/gl route.
        ecSession.register("fi", "gl",
                "DtxVoucherSynMarkErrorService", voucherSynMarkErrorParam);
    }
}

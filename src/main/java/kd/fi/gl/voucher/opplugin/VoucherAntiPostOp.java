/*
 * Anti-post operation plugin for vouchers: it loads the post time, adds validators, and after the
 * transaction pushes status changes to related vouchers in other tenants and registers an external
 * data import log. On the main tenant with multi-tenancy enabled, related vouchers are collected
 * into a tenant-by-voucher table with a status code chosen by whether the voucher originated
 * locally, and this table is registered with a distributed transaction session. The import log is
 * then registered through a fi/ai service for every voucher except those of source type 4, and a
 * Failed result throws with the service's message.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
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
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.dtxservice.VoucherSynStatusParam;
import kd.fi.gl.voucher.validate.VoucherAntiPostValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * 凭证-反过账，操作插件
 *
 */
public class VoucherAntiPostOp extends AbstractVoucherServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        // Post time is loaded so it is present on the entities that the validators and the service
        // handle.
        keys.add("posttime");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherAntiPostValidator());
        e.getValidators().add(new VoucherShardingValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "antipost";
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        boolean mainTenant = MulTenantUtil.isMainTenant();
        // Unlike anti-cancel, this sync runs only on the main tenant.
        if (MulTenantUtil.isOpenMulTenant() && mainTenant) {
            // 分布式事务
            synAntiPost(e.getDataEntities());
        }
        // Runs on every tenant, after any sync registration.
        syncFahRegExtDataImportLog(e);
    }

    /**
     * 登记反过账凭证的外部数据导入日志
     * @param e 事务结束参数
     */
    private static void syncFahRegExtDataImportLog(EndOperationTransactionArgs e) {
        // 排除来源类型为4的凭证
        List<Long> vchIds = Arrays.stream(e.getDataEntities()).filter(x -> !"4".equals(x.getString("sourcetype"))).map(x -> x.getLong("id")).collect(Collectors.toList());
        // The remote call is skipped when no voucher remains after excluding source type 4.
        if (vchIds != null && vchIds.size() > 0) {
            FahExtDataImportMServiceParam param = new FahExtDataImportMServiceParam("0", "gl_voucher", "D", true, vchIds);
            FahBaseServiceResult result = (FahBaseServiceResult) DispatchServiceHelper.invokeBizService("fi", "ai", "IFahExtDataImportSyncService", "regExtDataImportLog", new Object[]{param});
            // A null result is treated as success; only an explicit Failed status throws, carrying
            // the service's own message.
            if (result != null && FahServiceResultStatusEnum.Failed.equals(result.resultStatus)) {
                throw new KDBizException(result.getMsg());
            }
        }
    }

    /**
     * 同步反过账操作
     * @param dataEntities 凭证
     */
    private void synAntiPost(DynamicObject[] dataEntities) {
        // An empty array returns before a session is opened.
        if (dataEntities.length == 0) {
            return;
        }
        ECSession ecSession = DtxFactory.createEC("voucher_integration");
        ecSession.setDbRoute(DBRoute.of("fi"));
        ecSession.setBusinessType("integration");
        ecSession.setBusinessInfo(Arrays.stream(dataEntities).map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toList()));
        // The session begins before the participant is registered at the end of this method.
        ecSession.begin();

        // 处理删除的情况
        Set<Long> needAntiPostAndDelVchIdSet = Arrays.stream(dataEntities).filter(x -> x.getLong("sourcetenant.id") == 0L).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Vouchers with sourcetenant id 0 originated in this tenant, and their related vouchers
        // get status 5 in the table.
        Map<Long, VoucherSynRelationVO> needDeleteSynVoucherRelationMap = VoucherIntegrationUtil.getSynVoucherRelationVO(needAntiPostAndDelVchIdSet);
        // Rows are tenant keys, columns are related voucher ids and values are status codes; a
        // related id reached twice keeps the last status put.
        Table<TenantKey, Long, Integer> vchIdToSynStatusTable = HashBasedTable.create();
        needAntiPostAndDelVchIdSet.forEach(vchId -> {
            VoucherSynRelationVO voucherSynRelationVO = needDeleteSynVoucherRelationMap.get(vchId);
            if (Objects.nonNull(voucherSynRelationVO)) {
                CtsyTenant tenant = voucherSynRelationVO.getRelationVchTenant();
                TenantKey tenantKey = MulTenantUtil.getTenantKey(tenant);
                vchIdToSynStatusTable.put(tenantKey, voucherSynRelationVO.getRelationVchId(), 5);
            }
        });

        // 处理反过账的情况
        Set<Long> needAntiPostVchDynSet = Arrays.stream(dataEntities).filter(x -> x.getLong("sourcetenant.id") != 0L).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Vouchers received from another tenant get status 6 for their related vouchers instead;
        // in both loops, vouchers without a relation entry are skipped.
        Map<Long, VoucherSynRelationVO> synVoucherRelationMap = VoucherIntegrationUtil.getSynVoucherRelationVO(needAntiPostVchDynSet);
        needAntiPostVchDynSet.forEach(vchId -> {
            VoucherSynRelationVO voucherSynRelationVO = synVoucherRelationMap.get(vchId);
            if (Objects.nonNull(voucherSynRelationVO)) {
                CtsyTenant tenant = voucherSynRelationVO.getRelationVchTenant();
                TenantKey tenantKey = MulTenantUtil.getTenantKey(tenant);
                vchIdToSynStatusTable.put(tenantKey, voucherSynRelationVO.getRelationVchId(), 6);
            }
        });
        VoucherSynStatusParam antiPostParam = new VoucherSynStatusParam(vchIdToSynStatusTable);
        // The table is registered as the parameter of DtxVoucherSynStatusService in fi/gl, and
        // this happens even when the table is empty because no voucher had a relation.
        ecSession.register("fi", "gl", "DtxVoucherSynStatusService", antiPostParam);

    }

}

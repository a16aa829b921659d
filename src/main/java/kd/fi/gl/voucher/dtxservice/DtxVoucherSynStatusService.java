/*
 * Pushes integration-status changes to vouchers in other tenants, as one step of an
 * eventual-consistency distributed transaction. The parameter arrives either with local voucher
 * ids or with a ready table of tenant, voucher id and status. When ids are present, their relation
 * records are looked up and a new table is built from them, giving every related remote voucher
 * status 4. That table is stored back on the parameter, replacing any table it held. The table is
 * then sent one tenant row per web call to the status-sync API. An empty table ends the step
 * quietly, and any failure is logged and rethrown as NoRetryException.
 */
package kd.fi.gl.voucher.dtxservice;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.constant.voucher.VoucherOperationApi;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * @description: 凭证集成状态变更的事务
 */
public class DtxVoucherSynStatusService extends EventualConsistencyService {
    private static final Log LOG = LogFactory.getLog(DtxVoucherSynStatusService.class);

    private static final String SYN_VOUCHER_STATUS_URL = VoucherOperationApi.SYN_STATUS.getApiUrl();

    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        VoucherSynStatusParam voucherSynStatusParam = (VoucherSynStatusParam)param;
        Set<Long> voucherIdSet = ((VoucherSynStatusParam)param).getVoucherIdSet();
        // This rebuild runs outside the try block, so an exception from the relation lookup is not
        // converted to NoRetryException here.
        if (CollectionUtils.isNotEmpty(voucherIdSet)) {
            Map<Long, VoucherSynRelationVO> synVoucherRelation = VoucherIntegrationUtil.getSynVoucherRelationVO(voucherIdSet);
            // Rows come from each relation's tenant and columns from the related remote voucher
            // id. Duplicate pairs collapse, because put replaces the value with the same 4. For
            // example, local vouchers 10 and 11 related to remote vouchers 500 and 501 of one
            // tenant yield a single row {500=4, 501=4} and so a single call.
            Table<TenantKey, Long, Integer> table = HashBasedTable.create();
            // 关联的远程凭证统一置为集成状态 4
            synVoucherRelation.values().forEach(voucherSynRelationVO -> {
                table.put(MulTenantUtil.getTenantKey(voucherSynRelationVO.getRelationVchTenant()), voucherSynRelationVO.getRelationVchId(),
                    4);
            });
            ((VoucherSynStatusParam)param).setVchIdToSynStatusTable(table);
        }

        // Read after the rebuild so that the derived table wins. If the lookup returns no
        // relations, the table is empty and the step returns null without any remote call.
        Table<TenantKey, Long, Integer> vchIdToSynStatusTable = voucherSynStatusParam.getVchIdToSynStatusTable();
        if (Objects.isNull(vchIdToSynStatusTable) || vchIdToSynStatusTable.isEmpty()) {
            return null;
        }
        try {
            LOG.info("BEGIN DtxVoucherSynBillNoService---");
            vchIdToSynStatusTable.rowMap().forEach((tenantKey, vchIdToSynStatusMap) -> {
                Map<String, Object> body = new HashMap<>(8);
                body.put("vchIdToSynStatusMap", vchIdToSynStatusMap);
                // The body is built before this check but is only sent once the tenant passes it.
                if (Objects.isNull(tenantKey) || !tenantKey.isValid()) {
                    throw new KDBizException(ResManager.loadKDString("未找到租户信息，tenantKey：%s。", "DtxVoucherSynStatusService_0", "fi-gl-opplugin",
                            new Object[] {tenantKey}));
                }

                Map<String, Object> apiResult = (Map<String, Object>)CtsyApiDispatchServiceHelper
                        .invokeWebApi(tenantKey.getTenantId(), tenantKey.getAccountId(), SYN_VOUCHER_STATUS_URL, body);
                if (!(Boolean)apiResult.get("status")) {
                    throw new KDBizException(apiResult.get("message").toString());
                }
            });
        } catch (Throwable cause) {
            LOG.error(cause);
            throw new NoRetryException(cause.getMessage(), cause);
        }
        return null;
    }
}

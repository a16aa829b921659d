/*
 * Replays business operations on vouchers held by other tenants, as one step of an
 * eventual-consistency distributed transaction. Each cell of the parameter's table names a tenant,
 * an operation API and the voucher ids it applies to. Every cell becomes one web call to that
 * API's URL, with the ids sent as the voucherIds body. A null or empty table ends the step at once
 * with no calls. Otherwise the first invalid tenant or failed reply halts the loop, and every
 * failure is logged and rethrown as NoRetryException.
 */
package kd.fi.gl.voucher.dtxservice;

import com.google.common.collect.Table;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.gl.constant.voucher.VoucherOperationApi;
import kd.fi.gl.voucher.vo.TenantKey;

/**
 * @description:凭证集成业务操作请求的事务，具备对应业务操作接口的执行参数
 */
public class DtxVoucherSynOperationService extends EventualConsistencyService {
    private static final Log LOG = LogFactory.getLog(DtxVoucherSynOperationService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        VoucherSynOperationParam voucherSynOperationParam = (VoucherSynOperationParam)param;
        Table<TenantKey, VoucherOperationApi, Collection<Long>> operationToVchIdTable =
                voucherSynOperationParam.getOperationToVchIdTable();
        // The empty check sits outside the try, so a step with nothing to send simply returns
        // null.
        if (Objects.isNull(operationToVchIdTable) || operationToVchIdTable.isEmpty()) {
            return null;
        }
        try {
            LOG.info("BEGIN DtxVoucherSynOperationService---");
            // Iterating cellSet rather than rows means one tenant can receive several calls. For
            // example, a tenant with one operation for ids {1,2} and another for {3} gets two
            // separate requests, one per operation.
            operationToVchIdTable.cellSet().forEach(cell -> {
                TenantKey tenantKey = cell.getRowKey();
                if (Objects.isNull(tenantKey) || !tenantKey.isValid()) {
                    throw new KDBizException(ResManager.loadKDString("未找到租户信息，tenantKey：%s。", "DtxVoucherSynStatusService_0", "fi-gl-opplugin",
                            new Object[] {tenantKey}));
                }
                VoucherOperationApi operationApi = cell.getColumnKey();

                Map<String, Object> body = new HashMap<>(8);
                body.put("voucherIds", cell.getValue());
                Map<String, Object> apiResult = (Map<String, Object>)CtsyApiDispatchServiceHelper
                        .invokeWebApi(tenantKey.getTenantId(), tenantKey.getAccountId(), operationApi.getApiUrl(), body);
                // A false status raises the remote message text unchanged. If the message is
                // missing, toString throws, and that still ends in the NoRetryException below.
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

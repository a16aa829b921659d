/*
 * Tells remote general-ledger tenants which of their vouchers to mark as erroneous, as one step of
 * an eventual-consistency distributed transaction. The parameter's table is grouped by tenant row.
 * Each row maps remote voucher ids to error text and is posted in its own call to the mark-error
 * API. Calls run one tenant after another. The first invalid tenant or failed reply stops the
 * loop, and tenants already called stay updated. Every failure is logged and rethrown as
 * NoRetryException.
 */
package kd.fi.gl.voucher.dtxservice;

import com.google.common.collect.Table;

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
 * @description: 凭证集成标志远程错误的事务，调用 markerror 接口
 */
public class DtxVoucherSynMarkErrorService extends EventualConsistencyService {

    private static final Log LOG = LogFactory.getLog(DtxVoucherSynMarkErrorService.class);

    /**
     * Resolved once, when the class loads, from the MARK_ERROR constant, so every call in this
     * service goes to the same URL.
     */
    private static final String UPDATE_MARK_ERROR_URL = VoucherOperationApi.MARK_ERROR.getApiUrl();

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        VoucherSynMarkErrorParam voucherSynMarkErrorParam = (VoucherSynMarkErrorParam)param;
        try {
            LOG.info("BEGIN DtxVoucherSynMarkErrorService---");
            // 远程凭证具备 id 和租户信息
            Table<TenantKey, Long, String> markErrorTable = voucherSynMarkErrorParam.getMarkErrorTable();
            // rowMap gives one entry per tenant. A table holding three vouchers spread over two
            // tenants therefore produces two web calls, each carrying only that tenant's
            // id-to-error map.
            markErrorTable.rowMap().forEach((tenantKey, markErrorMap) -> {
                // The check runs inside the loop, so an invalid tenant found late leaves the
                // earlier tenants' calls already made.
                if (Objects.isNull(tenantKey) || !tenantKey.isValid()) {
                    throw new KDBizException(ResManager.loadKDString("未找到租户信息，tenantKey:%s。", "DtxVoucherSynMarkErrorService_0", "fi-gl-opplugin",
                            new Object[] {tenantKey}));
                }
                Map<String, Object> body = new HashMap<>(1);
                body.put("markErrorMap", markErrorMap);
                Map<String, Object> result = (Map<String, Object>)CtsyApiDispatchServiceHelper
                        .invokeWebApi(tenantKey.getTenantId(), tenantKey.getAccountId(), UPDATE_MARK_ERROR_URL, body);
                if (!(Boolean)result.get("status")) {
                    throw new KDBizException("Voucher Syn Bill fail " + result.get("message"));
                }
            });
        } catch (Throwable cause) {
            LOG.error(cause);
            throw new NoRetryException(cause.getMessage(), cause);
        }
        return null;
    }
}

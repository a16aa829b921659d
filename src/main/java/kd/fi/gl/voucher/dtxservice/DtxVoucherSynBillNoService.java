/*
 * Sends a map of voucher ids to voucher numbers to one tenant's general-ledger web API, as one
 * step of an eventual-consistency distributed transaction. The parameter supplies the target
 * tenant and the map. The tenant is checked first. The map is then posted as the request body, and
 * the reply's status flag decides whether the step succeeds. Every failure, including a bad
 * tenant, is logged and rethrown as NoRetryException, so the transaction framework gets one final
 * error and does not retry.
 */
package kd.fi.gl.voucher.dtxservice;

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
import kd.fi.gl.voucher.param.VoucherSynBillNoParam;
import kd.fi.gl.voucher.vo.TenantKey;

public class DtxVoucherSynBillNoService extends EventualConsistencyService {
    private static final Log LOG = LogFactory.getLog(DtxVoucherSynBillNoService.class);

    private static final String UPDATE_NUM_URL = "/v2/gl/updateVchNumber";

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        VoucherSynBillNoParam voucherSynBillNoParam = (VoucherSynBillNoParam)param;
        try {
            LOG.info("BEGIN DtxVoucherSynBillNoService---");
            TenantKey tenantKey = voucherSynBillNoParam.getTenantKey();
            // A null tenant, or one whose isValid is false, stops the step before any remote call;
            // the localized message puts the tenantKey text into its %s.
            if (Objects.isNull(tenantKey) || !tenantKey.isValid()) {
                throw new KDBizException(ResManager.loadKDString("未找到租户信息。tenantKey：%s。", "DtxVoucherSynBillNoService_0", "fi-gl-opplugin",
                        new Object[] {tenantKey}));
            }
            Map<String, Object> body = new HashMap<>(1);
            body.put("id2NumMap", voucherSynBillNoParam.getVoucherSynBillNoMap());
            Map<String, Object> result = (Map<String, Object>)CtsyApiDispatchServiceHelper
                    .invokeWebApi(tenantKey.getTenantId(), tenantKey.getAccountId(), UPDATE_NUM_URL, body);
            // A false status becomes a business exception carrying the remote message. A missing
            // status fails while unboxing, and the catch below converts that as well.
            if (!(Boolean)result.get("status")) {
                throw new KDBizException("Voucher Syn Bill fail " + result.get("message"));
            }
        } catch (Throwable cause) {
            LOG.error(cause);
            throw new NoRetryException("invoke DtxVoucherSynBillNoService fail: " + cause.getMessage(), cause);
        }
        return null;
    }
}

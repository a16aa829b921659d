/*
 * Runs the voucher integration scheme for the parameter's voucher ids, as one step of an
 * eventual-consistency distributed transaction. The call returns one result map per entry. The
 * step succeeds only if every map's success flag is true. The first false flag, or any exception
 * from the scheme, is logged and rethrown as NoRetryException carrying the result's msg.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;

/**
 * @description: 凭证集成提交的事务
 */
public class DtxVoucherSynSubmitService extends EventualConsistencyService {
    private static final Log LOG = LogFactory.getLog(DtxVoucherSynSubmitService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        VoucherSynSubmitParam voucherSynSubmitParam = (VoucherSynSubmitParam)param;
        try {
            LOG.info("BEGIN DtxVoucherSynSubmitService---");
            List<Map<String, Object>> resultList = VoucherIntegrationUtil.executeIntegrationScheme(voucherSynSubmitParam.getVoucherIds());
            // Results are checked in order, and later entries are not inspected once one fails;
            // the scheme call itself has already returned by then.
            resultList.forEach(result -> {
                if (!(Boolean)result.get("success")) {
                    throw new KDBizException("execute voucher synchronous integration fail：" + result.get("msg"));
                }
            });
        } catch (Throwable cause) {
            LOG.error(cause);
            throw new NoRetryException(cause.getMessage(), cause);
        }
        return null;
    }
}

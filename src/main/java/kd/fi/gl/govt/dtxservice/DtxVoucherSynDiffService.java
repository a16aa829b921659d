/*
 * The difference-sync step of an eventual-consistency distributed transaction, run after a budget
 * voucher operation commits: the difference records of the processed vouchers marked to be cleared
 * are deleted. A failure is logged and rethrown as NoRetryException.
 */
package kd.fi.gl.govt.dtxservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.govt.business.service.IDiffDealService;

public class DtxVoucherSynDiffService extends EventualConsistencyService {
    private static final Log LOG = LogFactory.getLog(DtxVoucherSynDiffService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        VoucherSynDiffParam diffParam = (VoucherSynDiffParam) param;
        try {
            // Only vouchers the operation went through: one dropped by another validator keeps its design.
            Set<Long> clearIds = new HashSet<>(diffParam.getClearDiffVchIds());
            clearIds.retainAll(diffParam.getVoucherIds());
            GLServiceFactory.getService(IDiffDealService.class).delDiffRecord(clearIds);
        } catch (Throwable cause) {
            LOG.error(cause);
            throw new NoRetryException("invoke DtxVoucherSynDiffService fail: " + cause.getMessage(), cause);
        }
        return null;
    }
}

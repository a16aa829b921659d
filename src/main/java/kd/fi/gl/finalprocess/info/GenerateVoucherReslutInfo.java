/*
 * The result of saving generated vouchers: the vouchers of each scheme and the save's result.
 */
package kd.fi.gl.finalprocess.info;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.common.VoucherInfo;

/**
 * AdjustGenerateVoucherOp builds one per scheme, with a single-entry map, and only when the save
 * returned at least one successful id; it then hands it to the service's writeBack.
 */
public class GenerateVoucherReslutInfo {
    private final Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos;
    /**
     * The result of the gl_voucher save; writeBack can tell from it which vouchers were saved.
     */
    private final OperationResult voucherSaveResult;

    public GenerateVoucherReslutInfo(Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos,
            OperationResult voucherSaveResult) {
        this.scheme2voucherInfos = scheme2voucherInfos;
        this.voucherSaveResult = voucherSaveResult;
    }

    public Map<DynamicObject, List<VoucherInfo>> getScheme2voucherInfos() {
        return scheme2voucherInfos;
    }

    public OperationResult getVoucherSaveResult() {
        return voucherSaveResult;
    }
}

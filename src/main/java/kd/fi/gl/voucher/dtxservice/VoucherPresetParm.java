/*
 * What cash-flow presetting needs for one batch of saved vouchers: their ids, each voucher's org,
 * and each voucher's cash-flow item ids (which presetting extends with the items it sets).
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.Map;
import java.util.Set;

public class VoucherPresetParm {
    private final Set<Long> voucherIds;
    private final Map<Long, Long> vId2orgId;
    private final Map<Long, Set<Long>> voucher2Cashflow;

    public VoucherPresetParm(Set<Long> voucherIds, Map<Long, Long> vId2orgId, Map<Long, Set<Long>> voucher2Cashflow) {
        this.voucherIds = voucherIds;
        this.vId2orgId = vId2orgId;
        this.voucher2Cashflow = voucher2Cashflow;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public Map<Long, Long> getvId2orgId() {
        return vId2orgId;
    }

    public Map<Long, Set<Long>> getVoucher2Cashflow() {
        return voucher2Cashflow;
    }

    @Override
    public String toString() {
        return "VoucherPresetParm{voucherIds=" + voucherIds + ", vId2orgId=" + vId2orgId + ", voucher2Cashflow=" + voucher2Cashflow + "}";
    }
}

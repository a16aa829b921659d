/*
 * Parameter of DtxVoucherSynBillNoService: the bill numbers to write back to one tenant, by the id
 * of that tenant's voucher.
 */
package kd.fi.gl.voucher.param;

import java.util.Map;

import kd.bos.kdtx.common.Param;
import kd.fi.gl.voucher.vo.TenantKey;

public class VoucherSynBillNoParam implements Param {

    private final Map<Long, String> voucherSynBillNoMap;
    private final TenantKey tenantKey;

    public VoucherSynBillNoParam(Map<Long, String> voucherSynBillNoMap, TenantKey tenantKey) {
        this.voucherSynBillNoMap = voucherSynBillNoMap;
        this.tenantKey = tenantKey;
    }

    public Map<Long, String> getVoucherSynBillNoMap() {
        return voucherSynBillNoMap;
    }

    public TenantKey getTenantKey() {
        return tenantKey;
    }
}

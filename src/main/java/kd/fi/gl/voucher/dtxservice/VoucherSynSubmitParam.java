/*
 * Parameter of DtxVoucherSynSubmitService: the ids of the vouchers to integrate.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.Set;

import kd.bos.kdtx.common.Param;

public class VoucherSynSubmitParam implements Param {

    private final Set<Long> voucherIds;

    public VoucherSynSubmitParam(Set<Long> voucherIds) {
        this.voucherIds = voucherIds;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }
}

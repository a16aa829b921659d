/*
 * Parameter of the difference-sync step: the budget vouchers the operation processed, and those
 * among them whose difference records are to be cleared.
 */
package kd.fi.gl.govt.dtxservice;

import java.util.Set;

import kd.bos.kdtx.common.Param;

public class VoucherSynDiffParam implements Param {

    private Set<Long> voucherIds;

    private Set<Long> clearDiffVchIds;

    public VoucherSynDiffParam(Set<Long> voucherIds, Set<Long> clearDiffVchIds) {
        this.voucherIds = voucherIds;
        this.clearDiffVchIds = clearDiffVchIds;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public Set<Long> getClearDiffVchIds() {
        return clearDiffVchIds;
    }
}

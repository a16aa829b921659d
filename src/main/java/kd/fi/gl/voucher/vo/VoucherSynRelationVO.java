/*
 * The relation of a voucher synced between tenants: the voucher on the other tenant and that
 * tenant.
 */
package kd.fi.gl.voucher.vo;

import kd.bos.ctsy.api.CtsyTenant;

public class VoucherSynRelationVO {
    private final long relationVchId;
    private final CtsyTenant relationVchTenant;

    public VoucherSynRelationVO(long relationVchId, CtsyTenant relationVchTenant) {
        this.relationVchId = relationVchId;
        this.relationVchTenant = relationVchTenant;
    }

    public long getRelationVchId() {
        return relationVchId;
    }

    public CtsyTenant getRelationVchTenant() {
        return relationVchTenant;
    }
}

/*
 * One voucher related to another: the id of the related (source) voucher.
 */
package kd.fi.gl.voucher.relation;

public class VchRelationId {
    private final Long billId;

    public VchRelationId(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}

/* Stand-in for the finance base-data module's reverse relation: the voucher reversed, the reversing voucher, the kind of reversal. */
package kd.fi.bd.business.vo;

import java.util.Objects;

public class ReverseRelationVO {
    private final long srcVoucherId;
    private final long targetVoucherId;
    private final String againstType;

    public ReverseRelationVO(long srcVoucherId, long targetVoucherId, String againstType) {
        this.srcVoucherId = srcVoucherId;
        this.targetVoucherId = targetVoucherId;
        this.againstType = againstType;
    }

    public long getSrcVoucherId() {
        return srcVoucherId;
    }

    public long getTargetVoucherId() {
        return targetVoucherId;
    }

    public String getAgainstType() {
        return againstType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReverseRelationVO && ((ReverseRelationVO) o).srcVoucherId == srcVoucherId
                && ((ReverseRelationVO) o).targetVoucherId == targetVoucherId && Objects.equals(((ReverseRelationVO) o).againstType, againstType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(srcVoucherId, targetVoucherId, againstType);
    }
}

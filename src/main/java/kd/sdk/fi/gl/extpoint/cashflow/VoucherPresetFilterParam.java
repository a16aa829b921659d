/*
 * The dimension by which a business definition keeps vouchers out of cash-flow presetting on
 * save: the voucher's source type and source bill type. Equal pairs are one key.
 */
package kd.sdk.fi.gl.extpoint.cashflow;

import java.util.Objects;

public class VoucherPresetFilterParam {
    private final String sourceType;
    private final String sourceBillType;

    public VoucherPresetFilterParam(String sourceType, String sourceBillType) {
        this.sourceType = sourceType;
        this.sourceBillType = sourceBillType;
    }

    public String getSourceType() {
        return sourceType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VoucherPresetFilterParam)) {
            return false;
        }
        VoucherPresetFilterParam other = (VoucherPresetFilterParam) o;
        return Objects.equals(sourceType, other.sourceType) && Objects.equals(sourceBillType, other.sourceBillType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceType, sourceBillType);
    }

    @Override
    public String toString() {
        return sourceType + "/" + sourceBillType;
    }
}

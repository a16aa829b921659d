/*
 * Kinds of link between a period-end scheme and the vouchers it generated (gl_voucherrelation's
 * relationtype).
 */
package kd.fi.gl.enums;

public enum VoucherRelationTypeEnum {
    TRANS_PL_PROGRAM("gl_transplprogram");

    private final String value;

    VoucherRelationTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

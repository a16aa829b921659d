/*
 * How a voucher-amortisation scheme spreads its amount: evenly, by date, or by custom amounts per
 * period (gl_voucheramortacheme's amortstyle).
 */
package kd.fi.gl.enums;

public enum AmortStyle {
    AVERAGE("1"), DATE("2"), CUSTOM("3");

    private final String value;

    AmortStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCustome(String style) {
        return CUSTOM.value.equals(style);
    }
}

/* Stand-in for the finance base-data module's conversion methods of a local currency: from the original amount (1) or from the base-currency amount (2). */
package kd.fi.bd.enums;

public enum ConversionMethod {
    ORIGINAL("1"), BASE("2");

    private final String value;

    ConversionMethod(String value) {
        this.value = value;
    }

    public static ConversionMethod of(String value) {
        return BASE.value.equals(value) ? BASE : ORIGINAL;
    }
}

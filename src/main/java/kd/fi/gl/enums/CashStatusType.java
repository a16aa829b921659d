/*
 * The kind of a cash-flow log row (its FTYPE): a cash account's own flow, a main item, a
 * supplementary item, or the profit item that takes the profit-and-loss entries.
 */
package kd.fi.gl.enums;

public enum CashStatusType {
    CASHITEM("0"), MAINITEM("1"), SUPPITEM("2"), PROFIT("3");

    private final String value;

    CashStatusType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

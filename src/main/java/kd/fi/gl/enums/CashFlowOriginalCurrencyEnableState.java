/* Whether cash flow is kept per original currency for a book in a period: off, or on with its balances checked. */
package kd.fi.gl.enums;

public enum CashFlowOriginalCurrencyEnableState {
    DISABLED,
    ENABLED_WITH_BALANCE_CHECK
}

/*
 * Cash flow in original currency: whether the cash-flow amounts of vouchers are also kept and
 * checked per original currency for an org, book type and period.
 */
package kd.fi.gl.interfaces.service.cf;

import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;

public interface ICashFlowOriginalCurrencyService {

    /** True when original-currency cash flow is enabled for the org and book type in that period. */
    boolean enableState(long orgId, long bookTypeId, long periodId);

    /** The state of original-currency cash flow for the org and book type in that period. */
    CashFlowOriginalCurrencyEnableState determineEnableState(long orgId, long bookTypeId, long periodId);

    /** True when the cash-flow amounts of a voucher must also balance per original currency. */
    boolean isBalance(long orgId, long bookTypeId, long periodId);
}

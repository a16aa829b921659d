/*
 * The cash-flow calculator: a book's cash-flow logs (t_gl_cashflow_log) not yet calculated are
 * folded into its cash-flow balances (t_gl_cashflow) period by period, and a period is rebuilt
 * from all its logs, as the account-balance calculator does with its logs (balcal.CalculatorCFs).
 */
package kd.fi.gl.balance;

public class CashflowCalculator extends BalanceCalculator {

    public CashflowCalculator() {
        super("gl_cashflow_log");
    }
}

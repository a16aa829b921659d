/* Hands out the balance calculators. */
package kd.fi.gl.balance;

/**
 * Each call returns a new calculator; the cash-flow one works on gl_cashflow_log and
 * t_gl_cashflow.
 */
public final class CalculatorFactory {

    private CalculatorFactory() {
    }

    public static ICalculator createCashflowCalculator() {
        return new CashflowCalculator();
    }

    public static ICalculator createBalanceCalculator() {
        return new BalanceCalculator();
    }
}

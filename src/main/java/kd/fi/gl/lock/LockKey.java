/*
 * What a per-book lock guards: the account-balance calculation, the cash-flow calculation, or
 * ending the reciprocal (current-account) initialisation.
 */
package kd.fi.gl.lock;

public enum LockKey {
    BalanceCal, CashflowCal, CurrentAcctEndInit
}
